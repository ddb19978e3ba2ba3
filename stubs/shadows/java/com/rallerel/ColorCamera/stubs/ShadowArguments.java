/*
 * Stand-in for React Native's Arguments under Robolectric: the real maps and arrays live in
 * native code that a JVM can't load, so these hand on to react-android's own JavaOnlyMap and
 * JavaOnlyArray, which JavaScript would receive in the same form.
 */
package com.rallerel.ColorCamera.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    // Returns JavaOnlyMap instead of a native-backed map.
    return new JavaOnlyMap();
  }

  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
