/*
 * Holds at most one camera2 device at a time and builds its capture session once both the device
 * and the target surfaces are known. openCamera records the wanted id and asks CameraManager to
 * open it, with every device and session callback delivered on cameraHandler. onOpened keeps the
 * device only if its id is still the wanted one. Whichever of onOpened and setSurfaces comes
 * second builds the session, and onConfigured stores it and posts onCameraReady. The five mutable
 * fields are touched from the caller's thread and the camera thread, so every read and write of
 * them happens under lock.
 */
package com.rallerel.ColorCamera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.List;

/**
 * Opens one camera and runs a capture session on the surfaces it is given. The camera's callbacks
 * arrive on a thread of its own, so closeCameraAndWait can block the thread that calls it.
 */
public class CameraOps {
  /**
   * How long closeCameraAndWait blocks for onClosed before it logs and returns false.
   */
  private static final long CLOSE_TIMEOUT_MS = 2000;

  /**
   * Open and session-creation failures pass through getErrorString and then showErrorDialog;
   * disconnects, device errors and failed configuration pass fixed text. Apart from openCamera's
   * catch, these calls run on the camera thread.
   */
  public interface ErrorDisplayer {
    void showErrorDialog(String errorMessage);
    String getErrorString(CameraAccessException e);
  }

  /**
   * Runs on readyHandler's thread after each session finishes configuring, so also again after
   * setSurfaces hands over a new list.
   */
  public interface CameraReadyListener {
    void onCameraReady();
  }

  private final CameraManager cameraManager;
  private final ErrorDisplayer errorDisplayer;
  private final CameraReadyListener readyListener;
  private final Handler readyHandler;
  private final Handler cameraHandler;
  /**
   * Closed just before a device is closed and opened by onClosed, so block returns once the device
   * reports itself closed.
   */
  private final ConditionVariable closeWaiter = new ConditionVariable();

  private final Object lock = new Object();
  /**
   * The id the caller currently wants, or null after closeCameraAndWait; onOpened drops any device
   * whose id differs.
   */
  private String requestedCameraId;
  private CameraDevice cameraDevice;
  private CameraCaptureSession session;
  private List<Surface> surfaces;

  public CameraOps(CameraManager manager, ErrorDisplayer errorDisplayer, CameraReadyListener readyListener, Handler readyHandler) {
    this.cameraManager = manager;
    this.errorDisplayer = errorDisplayer;
    this.readyListener = readyListener;
    this.readyHandler = readyHandler;
    // Started in the constructor, so cameraHandler has a running looper before openCamera can
    // first pass it to CameraManager.
    HandlerThread cameraThread = new HandlerThread("CameraOpsThread");
    cameraThread.start();
    cameraHandler = new Handler(cameraThread.getLooper());
  }

  public void openCamera(String cameraId) {
    synchronized (lock) {
      // Set under lock before the open request, so onOpened, which may run at once on the camera
      // thread, already sees the new id.
      requestedCameraId = cameraId;
    }
    try {
      // The result arrives later through deviceCallback; only a failure to start the open is
      // reported here, on the caller's thread.
      cameraManager.openCamera(cameraId, deviceCallback, cameraHandler);
    } catch (CameraAccessException e) {
      errorDisplayer.showErrorDialog(errorDisplayer.getErrorString(e));
    }
  }

  /**
   * The session is made once the camera is open and the surfaces are known, whichever comes last,
   * and made again for each new list.
   */
  public void setSurfaces(List<Surface> surfaces) {
    synchronized (lock) {
      this.surfaces = surfaces;
      // With a device already open this builds a new session right away on the new list; otherwise
      // onOpened builds it later.
      startSessionLocked();
    }
  }

  public CaptureRequest.Builder createCaptureRequest(int template) throws CameraAccessException {
    synchronized (lock) {
      // Throwing CAMERA_DISCONNECTED instead of returning null lets callers handle "not open yet"
      // the same way as a lost camera.
      if (cameraDevice == null) {
        throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "No camera is open");
      }
      return cameraDevice.createCaptureRequest(template);
    }
  }

  public void setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler) throws CameraAccessException {
    synchronized (lock) {
      // session stays null until onConfigured runs, so callers should wait for onCameraReady
      // before starting requests.
      if (session == null) {
        throw new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "No capture session is running");
      }
      session.setRepeatingRequest(request, listener, handler);
    }
  }

  /**
   * Closes the session and the camera, then waits until the camera reports itself closed. Returns
   * false if it did not within the timeout.
   */
  public boolean closeCameraAndWait() {
    synchronized (lock) {
      // Cleared first, so an open still in progress for this id closes its device in onOpened
      // instead of keeping it.
      requestedCameraId = null;
      if (session != null) {
        session.close();
        session = null;
      }
      // Nothing is open, for example after forget dropped the device, so there is nothing to wait
      // for.
      if (cameraDevice == null) {
        return true;
      }
      // Reset before close, so only an onClosed that comes after this point releases the wait.
      closeWaiter.close();
      cameraDevice.close();
      cameraDevice = null;
    }
    // Blocks outside lock: callbacks queued on the camera thread ahead of onClosed take lock, and
    // holding it here would stall them until the timeout.
    boolean closed = closeWaiter.block(CLOSE_TIMEOUT_MS);
    if (!closed) {
      Log.e("ColorCamera", "Timed out closing the camera");
    }
    return closed;
  }

  private void startSessionLocked() {
    // Precondition: lock is held, as it is in both callers.
    if (cameraDevice == null || surfaces == null) return;
    try {
      cameraDevice.createCaptureSession(surfaces, sessionCallback, cameraHandler);
    } catch (CameraAccessException e) {
      errorDisplayer.showErrorDialog(errorDisplayer.getErrorString(e));
    }
  }

  private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
    @Override
    public void onOpened(CameraDevice camera) {
      synchronized (lock) {
        // Closed, or another camera asked for, while this one was opening.
        if (!camera.getId().equals(requestedCameraId)) {
          camera.close();
          return;
        }
        // From here on createCaptureRequest succeeds.
        cameraDevice = camera;
        startSessionLocked();
      }
    }

    @Override
    public void onClosed(CameraDevice camera) {
      // Opens the waiter whenever any device closes, including those closed by forget or by the
      // stale-id check.
      closeWaiter.open();
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
      // forget clears state only if this is the current device, so a late report from an older
      // device leaves the current one alone.
      forget(camera);
      errorDisplayer.showErrorDialog("The camera was disconnected");
    }

    @Override
    public void onError(CameraDevice camera, int error) {
      forget(camera);
      errorDisplayer.showErrorDialog("Camera error " + error);
    }

    // Drops the session without closing it itself; camera2 ends a device's sessions when the
    // device closes.
    private void forget(CameraDevice camera) {
      synchronized (lock) {
        if (camera == cameraDevice) {
          cameraDevice = null;
          session = null;
        }
      }
      // Outside the if, so a device that is not the current one is closed as well.
      camera.close();
    }
  };

  private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
    @Override
    public void onConfigured(CameraCaptureSession configured) {
      synchronized (lock) {
        // Stored before the post, so an onCameraReady handler can call setRepeatingRequest at
        // once.
        session = configured;
      }
      readyHandler.post(readyListener::onCameraReady);
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession failed) {
      // session stays null, so setRepeatingRequest keeps throwing CAMERA_DISCONNECTED.
      errorDisplayer.showErrorDialog("Couldn't configure the capture session");
    }

    @Override
    public void onClosed(CameraCaptureSession closed) {
      synchronized (lock) {
        // Clears only if the closed session is still the stored one, so a new session stored by
        // onConfigured is not wiped when an older one closes later.
        if (session == closed) session = null;
      }
    }
  };
}
