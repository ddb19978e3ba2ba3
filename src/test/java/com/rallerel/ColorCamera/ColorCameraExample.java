/*
 * Runs ColorCamera end to end against stubbed cameras, with props taken from system properties. It
 * registers a back camera "0" and a front camera "1", creates the view through the package's first
 * view manager, gives it a surface and resumes the host. Once a repeating request is running, it
 * shows the picture FRAMES times, waiting each time for one more colorChange event. Finally it
 * pauses the host.
 */
package com.rallerel.ColorCamera;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.SurfaceView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.rallerel.ColorCamera.stubs.CameraSensor;
import com.rallerel.ColorCamera.stubs.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the host's part for one ColorCamera view and shows it a picture:
 * mvn -q test -Dtest=ColorCameraExample -Dpicture=PATH [-DanalysisMethod=average] [-Dlocation=front]
 * [-DeventInterval=0.5] [-DshowPreview=false] [-DexposureMode=locked] [-DwhiteBalanceMode=locked].
 * Each event is printed as JavaScript would receive it.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorCameraExample {
  /**
   * How many times the picture is shown; each showing waits for one new colorChange event.
   */
  private static final int FRAMES = 3;

  @Test
  public void run() throws InterruptedException {
    // With no -Dpicture, decodeFile gets an empty path and returns null, so the assert below fails
    // with the usage hint.
    Bitmap picture = BitmapFactory.decodeFile(System.getProperty("picture", ""));
    assertNotNull("pass -Dpicture=PATH, a picture file", picture);

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    CameraManager cameras = activity.getSystemService(CameraManager.class);
    // The back camera offers two sizes and the front camera one.
    CameraSensor.addCamera(cameras, "0", LENS_FACING_BACK, new Size(640, 480), new Size(320, 240));
    CameraSensor.addCamera(cameras, "1", LENS_FACING_FRONT, new Size(320, 240));
    ReactHost host = new ReactHost(activity, System.out);

    JavaOnlyMap props = new JavaOnlyMap();
    // Only properties that were given become props, so the view keeps its own defaults for the
    // others.
    for (String name : new String[] {"analysisMethod", "location", "exposureMode", "whiteBalanceMode"}) {
      if (System.getProperty(name) != null) props.putString(name, System.getProperty(name));
    }
    if (System.getProperty("showPreview") != null) {
      props.putBoolean("showPreview", Boolean.parseBoolean(System.getProperty("showPreview")));
    }
    // Kept locally to pace the frames below; it is put into props only when -DeventInterval is
    // given.
    double interval = 0.5;
    if (System.getProperty("eventInterval") != null) {
      interval = Double.parseDouble(System.getProperty("eventInterval"));
      props.putDouble("eventInterval", interval);
    }

    ViewManager manager = new ColorCameraPackage().createViewManagers(host.getReactApplicationContext()).get(0);
    SurfaceView view = (SurfaceView) manager.createView(1, host, new ReactStylesDiffMap(props), null, null);
    // Gives the view a surface before resume, as a window would.
    ReactHost.createSurface(view);
    host.resume();
    // Until the session has a repeating request, show writes no frames.
    ReactHost.runUntil(() -> CameraSensor.repeatingRequest() != null, 5000);

    for (int frame = 0; frame < FRAMES; frame++) {
      // Counted before showing, so the wait ends only on an event this frame produced.
      int sent = host.events("colorChange").size();
      CameraSensor.show(picture);
      ReactHost.runUntil(() -> host.events("colorChange").size() > sent, 5000);
      // Sleeps just past the interval, for example 0.5 s gives 600 ms, so the next frame's result
      // is not held back.
      Thread.sleep((long) (interval * 1000) + 100);
    }
    host.pause();
  }
}
