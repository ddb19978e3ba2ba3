/*
 * Checks ColorCameraPackage's registration. It expects no native modules and exactly one view
 * manager, named "ColorCamera". That manager must create a ColorCameraView that takes the given
 * tag as its id. It must also export exactly two bubbling events, colorChange and ready, bound to
 * the onColorChange and onReady props.
 */
package com.rallerel.ColorCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ColorCameraPackageTest {
  @Test
  public void registersOneManagerThatMakesTheViewAndExportsBothEvents() {
    Application app = RuntimeEnvironment.getApplication();
    ReactApplicationContext reactContext = new ReactApplicationContext(app);
    ColorCameraPackage colorCameraPackage = new ColorCameraPackage();

    assertTrue(colorCameraPackage.createNativeModules(reactContext).isEmpty());
    List<ViewManager> managers = colorCameraPackage.createViewManagers(reactContext);
    assertEquals(1, managers.size());
    ViewManager manager = managers.get(0);
    assertEquals("ColorCamera", manager.getName());

    // Empty props leave every setting at the view's default.
    View view = manager.createView(7, new ThemedReactContext(reactContext, app),
        new ReactStylesDiffMap(new JavaOnlyMap()), null, null);
    assertTrue(view instanceof ColorCameraView);
    // The React tag given to createView, 7, becomes the view's id.
    assertEquals(7, view.getId());

    Map<String, Object> events = manager.getExportedCustomBubblingEventTypeConstants();
    assertEquals(2, events.size());
    assertEquals("onColorChange", bubbledName(events, "colorChange"));
    assertEquals("onReady", bubbledName(events, "ready"));
  }

  /**
   * Exported constants nest as event name, then phasedRegistrationNames, then bubbled, which holds
   * the prop name that JavaScript binds.
   */
  private static Object bubbledName(Map<String, Object> events, String event) {
    Map<?, ?> registration = (Map<?, ?>) ((Map<?, ?>) events.get(event)).get("phasedRegistrationNames");
    return registration.get("bubbled");
  }
}
