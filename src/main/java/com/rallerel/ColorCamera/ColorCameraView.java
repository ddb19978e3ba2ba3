/*
 * A React Native SurfaceView that runs a camera and emits the colors it sees as JS events. Host
 * resume calls findAndOpenCamera, which creates CameraOps if needed, picks the first camera whose
 * lens faces cameraLocation, opens it and calls setupProcessor. The surface callbacks also call
 * setupProcessor, which does nothing until both the preview surface and the camera characteristics
 * exist. It then creates the processor at the narrowest supported size and hands the capture
 * targets to CameraOps. When CameraOps reports the camera ready, a repeating request is issued.
 * The processor calls back from its own thread with swatches, which are throttled into
 * "colorChange" events. Host pause closes the camera and stops the processor.
 */
package com.rallerel.ColorCamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.RenderScript;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;

public class ColorCameraView extends SurfaceView implements SurfaceHolder.Callback, CameraOps.ErrorDisplayer, CameraOps.CameraReadyListener, LifecycleEventListener {


  private CameraOps cameraOps;

  private RenderScript rs;

  private ColorCameraProcessor processor;
  private Handler uiHandler;

  private Surface previewSurface;
  private Surface processingInputSurface;
  private ArrayList<Surface> captureSurfaces;
  /**
   * Uses the CameraCharacteristics.LENS_FACING values.
   */
  private Integer cameraLocation = CameraCharacteristics.LENS_FACING_BACK;
  private ColorCameraProcessor.AnalysisMethod analysisMethod = ColorCameraProcessor.AnalysisMethod.DOMINANT;
  /**
   * In seconds. onColorsExtracted compares it, multiplied by 1000, with elapsed milliseconds.
   */
  private float eventPublishInterval = 0.5f;

  private boolean lockExposure = false;
  private boolean lockWhiteBalance = false;
  private boolean showPreview = true;
  /**
   * Only set to true and never cleared, so "ready" is emitted at most once per view instance.
   */
  private boolean isReady = false;

  private long lastPublishTime;

  private CameraCharacteristics cameraInfo;
  private String cameraId;

  private CameraManager cameraManager;

  public ColorCameraView(ThemedReactContext context) {
    super(context);

    // Registering for lifecycle events is what opens the camera on resume and releases it on
    // pause.
    context.addLifecycleEventListener(this);

    getHolder().addCallback(this);
    uiHandler = new Handler(Looper.getMainLooper());

    rs = RenderScript.create(context);

  }

  private void findAndOpenCamera() {
    initializeCamera();

    // If initializing the camera failed previously, then there's nothing to do here.
    if (cameraOps == null) {
      return;
    }

    // If we're already using a camera, then close it and release all of its resources.
    if(cameraId != null) {
      Log.d("ColorCamera", "trying to close camera");
      boolean closeResult = false;
      // Retries with no limit until CameraOps reports the close succeeded.
      while(!closeResult) {
        closeResult = cameraOps.closeCameraAndWait();
      }
    }

    String errorMessage = "Unknown error";
    boolean foundCamera = false;

    try {
      for (String availableCameraId : cameraManager.getCameraIdList()) {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(availableCameraId);
        // Only the first camera in the id list with a matching facing is used.
        if (characteristics.get(CameraCharacteristics.LENS_FACING) == cameraLocation) {
          foundCamera = true;
          cameraInfo = characteristics;
          cameraId = availableCameraId;
          cameraOps.openCamera(cameraId);
          // May return early if no preview surface exists yet. surfaceCreated calls it again
          // later.
          setupProcessor();

          break;
        }
      }
      if (!foundCamera) {
        errorMessage = "Couldn't find a camera to use!";
      }
    } catch (CameraAccessException e) {
      errorMessage = getErrorString(e);
    }

    if (!foundCamera) {
      // Errors are only logged, through showErrorDialog.
      showErrorDialog(errorMessage);
    }
  }

  private void initializeCamera() {
    Activity activity = getActivity();

    // Retrieve a handle to the CameraManager
    cameraManager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
    if (cameraManager == null) {
      return;
    }

    // If the CameraOps object has already been initialized, then our work here is already done.
    if (cameraOps != null) {
      return;
    }

    cameraOps = new CameraOps(cameraManager, this, this, uiHandler);
  }

  private void setupProcessor() {
    // If we haven't initialized the render surface yet, then wait to do so until we've done that.
    if (previewSurface == null || cameraInfo == null) {
      return;
    }

    // Determine the smallest supported image size
    Size imageSize = getOutputSize();
    // Changing the holder's fixed size can trigger surfaceChanged, which calls setupProcessor
    // again. The null check below keeps that from making a second processor.
    getHolder().setFixedSize(imageSize.getWidth(), imageSize.getHeight());
    // An existing processor is reused, so a different size on a later call does not resize its
    // allocations.
    if(processor == null) {
      processor = new ColorCameraProcessor(rs, imageSize, this);
      processor.setAnalysisMethod(analysisMethod);
      processor.start();
    }
    processingInputSurface = processor.getInputSurface();
    // Rebuilt on every call, so toggling showPreview adds or drops the preview surface.
    captureSurfaces = new ArrayList<Surface>();
    captureSurfaces.add(processingInputSurface);
    if (showPreview) {
      captureSurfaces.add(previewSurface);
    }

    cameraOps.setSurfaces(captureSurfaces);
  }

  private Size getOutputSize() {
    Size outputSizes[];
    StreamConfigurationMap previewConfigs = cameraInfo.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

    if (previewConfigs == null) {
      throw new RuntimeException("Cannot get available picture/preview sizes.");
    }

    outputSizes = previewConfigs.getOutputSizes(SurfaceHolder.class);

    // Keeps the size with the smallest width; on a tie the earlier entry wins. For example, from
    // 640x480, 320x240 and 176x144 it returns 176x144.
    Size size = outputSizes[0];
    for (Size s : outputSizes) {
      if (s.getWidth() < size.getWidth()) {
        size = s;
      }
    }
    return size;
  }


  // Called automatically from CameraOps
  @Override
  public void onCameraReady() {
    setCaptureRequest();
  }

  /**
   * Does nothing until the processor exists, because its input surface is a target. The preview
   * surface is a target only while showPreview is on. Both targets must be among the surfaces
   * passed to setSurfaces.
   */
  public void setCaptureRequest() {
    if (processor == null) return;

    try {
      CaptureRequest.Builder requestBuilder = this.cameraOps.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

      // The locks come from setWhiteBalanceMode and setExposureMode. Each setter reissues the
      // request so a change takes effect.
      requestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lockWhiteBalance);
      requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lockExposure);
      requestBuilder.addTarget(processingInputSurface);
      if (showPreview) {
        requestBuilder.addTarget(previewSurface);
      }
      CaptureRequest request = requestBuilder.build();
      // No capture listener; the request runs on the UI handler.
      cameraOps.setRepeatingRequest(request, null, this.uiHandler);

    } catch (CameraAccessException e) {
      showErrorDialog(getErrorString(e));
    }
  }


  public void onColorsExtracted(Swatch[] swatches) {
    ReactContext context = (ReactContext) getContext();
    if(!this.isReady) {
      // The first frame emits "ready" before the throttle is checked, even if its colors are then
      // dropped.
      this.isReady = true;
      context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "ready", null);
    }

    long now = System.nanoTime();
    long diff = now - lastPublishTime;
    // Nanoseconds divided by 1_000_000 gives whole milliseconds. With an interval of 0.5, a frame
    // 300 ms after the last publish returns early, while one at 600 ms publishes and resets the
    // timer.
    if ( diff / 1000_000 < eventPublishInterval * 1000) return;
    lastPublishTime = now;

    WritableArray jsSwatches = Arguments.createArray();
    for (int i = 0; i < swatches.length; i++) {
      jsSwatches.pushMap(swatches[i].asWritableMap());
    }

    WritableMap data = Arguments.createMap();
    data.putArray("colors", jsSwatches);

    // Runs on the processor's thread and targets this view by its id.
    context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "colorChange", data);

  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    this.previewSurface = holder.getSurface();
    setupProcessor();

  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    this.previewSurface = holder.getSurface();
    setupProcessor();

  }

  /**
   * The stored preview surface is not cleared here; onHostPause clears it.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {

  }

  @Override
  public void onHostPause() {
    if(this.cameraOps != null) {
      // The close result is ignored here, unlike the retry loop in findAndOpenCamera.
      this.cameraOps.closeCameraAndWait();
      this.cameraOps = null;
      // With cameraOps and cameraId cleared, the next resume builds a fresh CameraOps and skips
      // the close step.
      this.cameraId = null;
      this.cameraInfo = null;
    }

    if(this.processor != null) {
      // The camera is closed before the processor stops, so the allocations are destroyed only
      // after capture has been shut down.
      this.processor.stop();
      this.processor = null;
    }

    this.previewSurface = null;


  }

  @Override
  public void onHostResume() {
    findAndOpenCamera();
  }

  @Override
  public void onHostDestroy() {
    Log.d("COLOR CAMERA", "HOST DESTROY");
    ((ThemedReactContext) getContext()).removeLifecycleEventListener(this);
    // Destroys the RenderScript context made in the constructor.
    rs.destroy();
  }

  public void setShowPreview(boolean show) {
    showPreview = show;
    // Only reconfigures the surfaces; it issues no new capture request itself.
    setupProcessor();
  }

  public void setExposureMode(String mode) {
    // Any string other than "locked" unlocks exposure.
    lockExposure = mode.equals("locked");
    setCaptureRequest();
  }

  public void setWhiteBalanceMode(String mode) {
    lockWhiteBalance = mode.equals("locked");
    setCaptureRequest();
  }

  /**
   * Any string other than "average" selects dominant colors. A processor made later is given it
   * when it is created.
   */
  public void setAnalysisMethod(String method) {
    if(method.equals("average")) {
      analysisMethod = ColorCameraProcessor.AnalysisMethod.AVERAGE;
    }else{
      analysisMethod = ColorCameraProcessor.AnalysisMethod.DOMINANT;
    }
    if(processor != null) processor.setAnalysisMethod(analysisMethod);
  }

  public void setEventInterval(float interval) {
    eventPublishInterval = interval;
  }

  public void setLocation(String location) {
    // Any value other than "back" selects the front camera.
    if(location.equals("back")) {
      cameraLocation = CameraCharacteristics.LENS_FACING_BACK;
    }else{
      cameraLocation = CameraCharacteristics.LENS_FACING_FRONT;
    }
    // Reopens the camera only when a processor already exists. Otherwise the new facing is used at
    // the next findAndOpenCamera.
    if(processor != null) {
      findAndOpenCamera();
    }
  }



  private Activity getActivity() {
    ThemedReactContext c = (ThemedReactContext) getContext();
    return c.getCurrentActivity();
  }

  @Override
  public void showErrorDialog(String msg) {
    Log.e("ColorCamera", "Error: " + msg);
  }

  @Override
  public String getErrorString(CameraAccessException e) {
    return e.getMessage();
  }
}
