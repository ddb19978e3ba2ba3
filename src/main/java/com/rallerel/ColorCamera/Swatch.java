package com.rallerel.ColorCamera;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * One colour found in a frame and its weight: a cluster's pixel count, or 100 for the average.
 */
public class Swatch {
  public int r;
  public int g;
  public int b;
  /**
   * Pixel count for a cluster, or 100 for the average; JavaScript receives it unchanged.
   */
  public int size;

  /**
   * The form JavaScript receives: {r, g, b, size}.
   */
  public WritableMap asWritableMap() {
    WritableMap map = Arguments.createMap();
    map.putInt("r", r);
    map.putInt("g", g);
    map.putInt("b", b);
    map.putInt("size", size);
    return map;
  }
}
