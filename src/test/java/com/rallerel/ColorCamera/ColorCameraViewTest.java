/*
 * Tests ColorCameraView through its view manager, with the stubbed sensor and host standing in for
 * the device and React. start builds a view with the given props, gives it a preview surface,
 * resumes the host and waits for a repeating request. Tests then check the camera id, the capture
 * intent, the 3A locks, the request targets and the frame sizes. Others feed a two-colour picture
 * with CameraSensor.show and check the colorChange payloads and their timing. setUp registers only
 * the back camera "0", so tests that need the front camera add "1" themselves.
 */
package com.rallerel.ColorCamera;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;
import android.view.Surface;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.rallerel.ColorCamera.stubs.CameraSensor;
import com.rallerel.ColorCamera.stubs.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ColorCameraViewTest {
  /**
   * RED and BLUE differ in every channel; picture() lays them out in a 3:1 area ratio.
   */
  private static final int RED = Color.rgb(200, 30, 40);
  private static final int BLUE = Color.rgb(20, 60, 200);

  private Activity activity;
  private CameraManager cameraManager;
  private ReactHost host;
  private ViewManager manager;
  private ColorCameraView view;
  private Surface preview;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    cameraManager = activity.getSystemService(CameraManager.class);
    // Three sizes, not in size order; later checks expect 64x48, the smallest, for the analysis
    // frames.
    CameraSensor.addCamera(cameraManager, "0", LENS_FACING_BACK, new Size(640, 480), new Size(64, 48), new Size(320, 240));
    // No print stream is given; tests read events through host.events.
    host = new ReactHost(activity, null);
    manager = new ColorCameraPackage().createViewManagers(host.getReactApplicationContext()).get(0);
  }

  private void start(Object... props) {
    view = (ColorCameraView) manager.createView(3, host, new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
    preview = ReactHost.createSurface(view);
    host.resume();
    // Returns only once a repeating request exists, so tests can read it straight away.
    awaitRequest();
  }

  private void awaitRequest() {
    assertTrue("no repeating request", ReactHost.runUntil(() -> CameraSensor.repeatingRequest() != null, 5000));
  }

  private List<ReactHost.Event> awaitColorChanges(int count) {
    // Waits for at least count events and returns the whole list, so earlier events can be indexed
    // too.
    assertTrue("no colorChange", ReactHost.runUntil(() -> host.events("colorChange").size() >= count, 5000));
    return host.events("colorChange");
  }

  /** Left three quarters one colour, right quarter the other. */
  private static Bitmap picture(int left, int right) {
    // 64x48 has the cameras' 4:3 shape; a 16-column stripe from x=48 is the right quarter, and it
    // stays a quarter when show scales to 32x24.
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(left);
    Paint paint = new Paint();
    paint.setColor(right);
    new Canvas(bitmap).drawRect(48, 0, 64, 48, paint);
    return bitmap;
  }

  private static void assertColor(int expected, ReadableMap swatch) {
    String message = "expected " + Integer.toHexString(expected) + " but got " + swatch;
    // A tolerance of 4 per channel absorbs rounding in the RGB-to-YUV conversion and back.
    assertEquals(message, Color.red(expected), swatch.getInt("r"), 4);
    assertEquals(message, Color.green(expected), swatch.getInt("g"), 4);
    assertEquals(message, Color.blue(expected), swatch.getInt("b"), 4);
  }

  @Test
  public void resumeOpensTheBackCameraAtItsSmallestSizePauseClosesItAndDestroyLetsGo() {
    start("location", "back", "exposureMode", "locked", "whiteBalanceMode", "auto");

    CaptureRequest request = CameraSensor.repeatingRequest();
    assertEquals("0", request.getLogicalCameraId());
    // The Device shadow copies the template into the capture intent, so this checks that the view
    // asked for TEMPLATE_PREVIEW.
    assertEquals(CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW, (int) request.get(CaptureRequest.CONTROL_CAPTURE_INTENT));
    // "locked" exposure sets the AE lock, while "auto" white balance leaves the AWB lock off.
    assertTrue(request.get(CaptureRequest.CONTROL_AE_LOCK));
    assertFalse(request.get(CaptureRequest.CONTROL_AWB_LOCK));
    // Two targets, the preview surface and the analysis consumer.
    assertEquals(2, request.getTargets().size());
    assertTrue(request.containsTarget(preview));
    assertTrue(CameraSensor.sessionSurfaces().containsAll(request.getTargets()));
    // Only the analysis target has a consumer, so one frame is written, at the smallest size.
    assertEquals(Collections.singletonList(new Size(64, 48)), CameraSensor.show(picture(RED, BLUE)));

    // Pausing closes the camera: the request is gone and show writes nothing.
    host.pause();
    assertNull(CameraSensor.repeatingRequest());
    assertTrue(CameraSensor.show(picture(RED, BLUE)).isEmpty());

    // A new surface and a resume open the same back camera again.
    preview = ReactHost.createSurface(view);
    host.resume();
    awaitRequest();
    assertEquals("0", CameraSensor.repeatingRequest().getLogicalCameraId());

    host.pause();
    // After destroy, a resume must not open a camera, so no request shows up within 300 ms.
    host.destroy();
    ReactHost.createSurface(view);
    host.resume();
    assertFalse(ReactHost.runUntil(() -> CameraSensor.repeatingRequest() != null, 300));
  }

  @Test
  public void frontCameraWithoutPreviewLeavesThePreviewSurfaceOut() {
    CameraSensor.addCamera(cameraManager, "1", LENS_FACING_FRONT, new Size(32, 24));
    start("location", "front", "showPreview", false, "whiteBalanceMode", "locked");

    CaptureRequest request = CameraSensor.repeatingRequest();
    assertEquals("1", request.getLogicalCameraId());
    assertTrue(request.get(CaptureRequest.CONTROL_AWB_LOCK));
    assertFalse(request.get(CaptureRequest.CONTROL_AE_LOCK));
    // With showPreview false, only the analysis consumer is targeted.
    assertEquals(1, request.getTargets().size());
    assertFalse(CameraSensor.sessionSurfaces().contains(preview));
    // The front camera's only size is 32x24.
    assertEquals(Collections.singletonList(new Size(32, 24)), CameraSensor.show(picture(RED, BLUE)));
  }

  @Test
  public void changingLocationWhileRunningReopensTheOtherCamera() {
    CameraSensor.addCamera(cameraManager, "1", LENS_FACING_FRONT, new Size(32, 24));
    start("location", "back");

    // Changing location while running must close camera "0" and start a request on "1".
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("location", "front")));
    assertTrue(ReactHost.runUntil(() -> CameraSensor.repeatingRequest() != null
        && "1".equals(CameraSensor.repeatingRequest().getLogicalCameraId()), 5000));
  }

  @Test
  public void noCameraWithTheFacingIsReported() {
    // Only "0", a back camera, is registered, so asking for the front one fails at resume and logs
    // this message.
    view = (ColorCameraView) manager.createView(3, host, new ReactStylesDiffMap(JavaOnlyMap.of("location", "front")), null, null);
    host.resume();

    assertTrue(ShadowLog.getLogsForTag("ColorCamera").stream()
        .anyMatch(log -> log.msg.equals("Error: Couldn't find a camera to use!")));
  }

  @Test
  public void dominantColoursOfAFrameAreSentOnceReady() {
    start();
    CameraSensor.show(picture(RED, BLUE));

    // Needs the first colorChange; ready is expected to have been sent exactly once before it.
    ReadableArray colors = awaitColorChanges(1).get(0).payload.getArray("colors");
    assertEquals(1, host.events("ready").size());
    // The default analysis returns 16 swatches even for a picture with two colours.
    assertEquals(16, colors.size());
    ReadableMap largest = colors.getMap(0);
    // second starts equal to largest, which marks it unset; the loop keeps the two biggest sizes,
    // taking the first other swatch as second until a bigger one comes along.
    ReadableMap second = colors.getMap(0);
    int total = 0;
    for (int i = 0; i < colors.size(); i++) {
      ReadableMap swatch = colors.getMap(i);
      total += swatch.getInt("size");
      if (swatch.getInt("size") > largest.getInt("size")) {
        second = largest;
        largest = swatch;
      } else if (swatch != largest && (second == largest || swatch.getInt("size") > second.getInt("size"))) {
        second = swatch;
      }
    }
    assertColor(RED, largest);
    assertColor(BLUE, second);
    // Sizes are pixel counts, so as fractions of the total they should match the 3:1 stripe areas
    // to within 4 points.
    assertEquals(0.75, largest.getInt("size") / (double) total, 0.04);
    assertEquals(0.25, second.getInt("size") / (double) total, 0.04);
  }

  @Test
  public void averageSetBeforeResumeSendsTheMeanColour() {
    start("analysisMethod", "average");
    CameraSensor.show(picture(RED, BLUE));

    ReadableArray colors = awaitColorChanges(1).get(0).payload.getArray("colors");
    assertEquals(1, colors.size());
    // The average comes back as one swatch of size 100.
    assertEquals(100, colors.getMap(0).getInt("size"));
    // Integer means: (600+20)/4 = 155, (90+60)/4 = 37, (120+200)/4 = 80.
    assertColor(Color.rgb((3 * 200 + 20) / 4, (3 * 30 + 60) / 4, (3 * 40 + 200) / 4), colors.getMap(0));
  }

  @Test
  public void resultsSoonerThanTheIntervalAreNotSent() throws InterruptedException {
    start("analysisMethod", "average", "eventInterval", 1.0);
    CameraSensor.show(picture(RED, RED));
    awaitColorChanges(1);

    // Shown within a second of the first event, so its result must be dropped.
    CameraSensor.show(picture(BLUE, BLUE));
    // 1.1 s is past the 1.0 s interval, so the green frame's result is sent.
    Thread.sleep(1100);
    CameraSensor.show(picture(Color.GREEN, Color.GREEN));
    List<ReactHost.Event> sent = awaitColorChanges(2);

    // Red then green; blue's result never arrives.
    assertEquals(2, sent.size());
    assertColor(Color.GREEN, sent.get(1).payload.getArray("colors").getMap(0));
    // ready is sent once, however many frames follow.
    assertEquals(1, host.events("ready").size());
  }
}
