/*
 * Stand-in for the React Native host that loads this module in an app, whose JavaScript runtime
 * can't run in a JVM. It is the ThemedReactContext that views are made with: getJSModule hands
 * the views an event emitter that keeps each event as JavaScript would receive it (and prints it,
 * if given a stream). It also does the host's other parts: resuming, pausing and destroying the
 * app, the window creating a SurfaceView's surface, and running the main thread's loop.
 */
package com.rallerel.ColorCamera.stubs;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class ReactHost extends ThemedReactContext {
  public static class Event {
    public final int viewId;
    public final String name;
    public final WritableMap payload;

    Event(int viewId, String name, WritableMap payload) {
      this.viewId = viewId;
      this.name = name;
      this.payload = payload;
    }
  }

  public final List<Event> events = new CopyOnWriteArrayList<>();
  private final Activity activity;
  private final PrintStream echo;

  private final RCTEventEmitter emitter = new RCTEventEmitter() {
    @Override
    public void receiveEvent(int targetTag, String eventName, WritableMap event) {
      events.add(new Event(targetTag, eventName, event));
      if (echo != null) {
        echo.println(eventName + " " + asJson(event));
      }
    }

    // Touches are dropped, where the real emitter passes them on to JavaScript.
    @Override
    public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
    }
  };

  /** A payload as JavaScript receives it, written as JSON. */
  private static Object asJson(Object value) {
    try {
      if (value instanceof ReadableMap) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> entry : ((ReadableMap) value).toHashMap().entrySet()) {
          object.put(entry.getKey(), asJson(entry.getValue()));
        }
        return object;
      }
      if (value instanceof ReadableArray) {
        JSONArray array = new JSONArray();
        for (Object item : ((ReadableArray) value).toArrayList()) {
          array.put(asJson(item));
        }
        return array;
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return value;
  }

  public ReactHost(Activity activity, PrintStream echo) {
    super(new ReactApplicationContext(activity), activity);
    this.activity = activity;
    this.echo = echo;
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // Every interface gets this one emitter, so asking for any JavaScript module other than
    // RCTEventEmitter throws ClassCastException instead of returning that module's proxy.
    return jsInterface.cast(emitter);
  }

  public List<Event> events(String name) {
    List<Event> named = new ArrayList<>();
    for (Event event : events) {
      if (event.name.equals(name)) named.add(event);
    }
    return named;
  }

  public void resume() {
    getReactApplicationContext().onHostResume(activity);
  }

  public void pause() {
    getReactApplicationContext().onHostPause();
  }

  public void destroy() {
    getReactApplicationContext().onHostDestroy();
  }

  /** The window gives the view a surface and tells the holder's callbacks. */
  public static Surface createSurface(SurfaceView view) {
    Surface surface = new Surface(new SurfaceTexture(false));
    SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Surface getSurface() {
        return surface;
      }
    };
    // Only surfaceCreated is called; a real window follows it with surfaceChanged.
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    return surface;
  }

  /** Runs the main thread's loop until the condition holds; false if it doesn't within the time. */
  public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) return false;
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        return false;
      }
    }
    return true;
  }
}
