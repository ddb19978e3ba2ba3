/*
 * Exposes the color camera view to a React Native app: adding this package to the host's package
 * list registers ColorCameraManager as its single view manager, with no native modules.
 */
package com.rallerel.ColorCamera;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ColorCameraPackage implements ReactPackage {

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.<ViewManager>asList(
      new ColorCameraManager()
    );
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Returns an empty list rather than null, since the package adds only a view.
    return new ArrayList<>();
  }

  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return null;
  }
}
