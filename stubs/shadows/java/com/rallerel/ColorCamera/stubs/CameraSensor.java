/*
 * Stand-in for the device's camera hardware under Robolectric, whose camera2 shadows open cameras
 * and configure sessions but produce no frames. addCamera gives the device a camera; show plays
 * the sensor: it turns a picture into a YUV_420_888 frame (BT.601, 4:2:0 planar) at each target's
 * size and writes it into every surface that the running repeating request targets, so a frame
 * reaches a consumer only if that surface was given to the camera's capture session. The preview
 * surface has no screen here and is passed over. The nested shadows record the session's surfaces
 * and its repeating request, as the camera service would.
 */
package com.rallerel.ColorCamera.stubs;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

public class CameraSensor {
  private static CameraDeviceImpl device;
  private static CameraCaptureSession session;
  private static List<Surface> sessionSurfaces = Collections.emptyList();
  private static CaptureRequest repeatingRequest;

  /** Adds a camera with this facing (CameraCharacteristics.LENS_FACING_*) and preview sizes. */
  public static void addCamera(CameraManager manager, String id, int facing, Size... previewSizes) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = shadowOf(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : previewSizes) {
      streams.addOutputSize(size);
    }
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
    shadowOf(manager).addCamera(id, characteristics);
  }

  /** Captures the picture once; returns the size of each frame written. */
  public static List<Size> show(Bitmap picture) {
    List<ShadowAllocation> targets = new ArrayList<>();
    synchronized (CameraSensor.class) {
      forgetClosedDevice();
      if (repeatingRequest != null) {
        for (Surface surface : repeatingRequest.getTargets()) {
          ShadowAllocation consumer = ShadowAllocation.consumerOf(surface);
          // Only surfaces with a consumer get a frame here, unlike a real camera, which fills
          // every target of the request.
          if (consumer != null) targets.add(consumer);
        }
      }
    }
    List<Size> frames = new ArrayList<>();
    for (ShadowAllocation consumer : targets) {
      Size size = new Size(consumer.type().getX(), consumer.type().getY());
      consumer.queueFrame(toYuv(picture, size.getWidth(), size.getHeight()));
      frames.add(size);
    }
    return frames;
  }

  public static synchronized CaptureRequest repeatingRequest() {
    forgetClosedDevice();
    return repeatingRequest;
  }

  public static synchronized List<Surface> sessionSurfaces() {
    forgetClosedDevice();
    return sessionSurfaces;
  }

  /** Robolectric marks every camera closed between tests without calling close(). */
  private static void forgetClosedDevice() {
    if (device != null && ReflectionHelpers.<AtomicBoolean>getField(device, "mClosing").get()) {
      stop(device, null);
    }
  }

  /** Y plane, then U, then V, each chroma sample from the mean of a 2x2 block. */
  private static byte[] toYuv(Bitmap picture, int width, int height) {
    int[] argb = new int[width * height];
    Bitmap.createScaledBitmap(picture, width, height, false).getPixels(argb, 0, width, 0, 0, width, height);
    int lumaSize = width * height;
    byte[] yuv = new byte[lumaSize * 3 / 2];
    for (int i = 0; i < lumaSize; i++) {
      int r = (argb[i] >> 16) & 255, g = (argb[i] >> 8) & 255, b = argb[i] & 255;
      yuv[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
    }
    int chromaWidth = width / 2;
    for (int y = 0; y < height / 2; y++) {
      for (int x = 0; x < chromaWidth; x++) {
        int r = 0, g = 0, b = 0;
        for (int i : new int[] {2 * y * width + 2 * x, 2 * y * width + 2 * x + 1, (2 * y + 1) * width + 2 * x, (2 * y + 1) * width + 2 * x + 1}) {
          r += (argb[i] >> 16) & 255;
          g += (argb[i] >> 8) & 255;
          b += argb[i] & 255;
        }
        r /= 4;
        g /= 4;
        b /= 4;
        int chroma = y * chromaWidth + x;
        yuv[lumaSize + chroma] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
        yuv[lumaSize * 5 / 4 + chroma] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
      }
    }
    return yuv;
  }

  private static synchronized void stop(CameraDeviceImpl closedDevice, CameraCaptureSession closedSession) {
    if (closedDevice == device || closedSession == session) {
      session = null;
      sessionSurfaces = Collections.emptyList();
      repeatingRequest = null;
    }
  }

  @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
  public static class Device extends ShadowCameraDeviceImpl {
    @RealObject private CameraDeviceImpl realDevice;

    /** Real templates set the capture intent that matches them. */
    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest(int template) {
      CaptureRequest.Builder builder = super.createCaptureRequest(template);
      builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, template);
      return builder;
    }

    @Implementation(minSdk = 28)
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
      super.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession configured) {
          synchronized (CameraSensor.class) {
            device = realDevice;
            session = configured;
            sessionSurfaces = new ArrayList<>(outputs);
            repeatingRequest = null;
          }
          callback.onConfigured(configured);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession failed) {
          callback.onConfigureFailed(failed);
        }

        @Override
        public void onClosed(CameraCaptureSession closed) {
          stop(null, closed);
          callback.onClosed(closed);
        }
      }, handler);
    }

    @Implementation
    @Override
    protected void close() {
      stop(realDevice, null);
      super.close();
    }
  }

  @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
  public static class Session extends ShadowCameraCaptureSessionImpl {
    @RealObject private CameraCaptureSessionImpl realSession;

    /** As the camera service does, refuses targets that the session was not configured with. */
    @Implementation(minSdk = 28)
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
      synchronized (CameraSensor.class) {
        if (realSession == session) {
          if (!sessionSurfaces.containsAll(request.getTargets())) {
            throw new IllegalArgumentException("CaptureRequest contains unconfigured Input/Output Surface!");
          }
          repeatingRequest = request;
        }
      }
      return super.setRepeatingRequest(request, callback, handler);
    }
  }
}
