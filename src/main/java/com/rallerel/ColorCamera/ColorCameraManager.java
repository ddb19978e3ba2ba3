/*
 * Registers a camera view with React Native under the JavaScript name "ColorCamera", creating one
 * ColorCameraView per element and passing each JS prop straight to the matching setter on that
 * view. It also maps the native events "colorChange" and "ready" to the bubbling handler props
 * onColorChange and onReady.
 */
package com.rallerel.ColorCamera;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class ColorCameraManager extends SimpleViewManager<ColorCameraView> {
  /**
   * JavaScript must request the native component by exactly this string, since getName returns it.
   */
  public static final String REACT_CLASS = "ColorCamera";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public ColorCameraView createViewInstance(ThemedReactContext themedReactContext) {
    return new ColorCameraView(themedReactContext);
  }

  /**
   * React Native passes true when the prop is omitted or cleared, so the preview shows by default.
   */
  @ReactProp(name = "showPreview", defaultBoolean = true)
  public void setShowPreview(ColorCameraView view, boolean showPreview) {
    view.setShowPreview(showPreview);
  }

  @ReactProp(name = "exposureMode")
  public void setExposureMode(ColorCameraView view, String exposureMode) {
    view.setExposureMode(exposureMode);
  }

  @ReactProp(name = "whiteBalanceMode")
  public void setWhiteBalanceMode(ColorCameraView view, String whiteBalanceMode) {
    view.setWhiteBalanceMode(whiteBalanceMode);
  }

  @ReactProp(name = "analysisMethod")
  public void setAnalysisMethod(ColorCameraView view, String analysisMethod) {
    view.setAnalysisMethod(analysisMethod);
  }

  /**
   * When omitted or cleared, the interval arrives as 1000.
   */
  @ReactProp(name = "eventInterval", defaultFloat = 1000)
  public void setEventInterval(ColorCameraView view, float eventInterval) {
    view.setEventInterval(eventInterval);
  }

  @ReactProp(name = "location")
  public void setLocation(ColorCameraView view, String location) {
    view.setLocation(location);
  }

  @Override
  public Map getExportedCustomBubblingEventTypeConstants() {
    // Each key is the event name dispatched natively, and its nested bubbled value is the prop
    // that JavaScript listens on, so colorChange reaches onColorChange.
    return MapBuilder.builder()
      .put("colorChange",
        MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onColorChange")))
        .put("ready",
          MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onReady")))
      .build();
  }
}
