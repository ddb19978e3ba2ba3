/*
 * Part of the RenderScript stand-in for Robolectric, whose own RenderScript shadow keeps no
 * allocation data. This shadow keeps each allocation's cells in memory, in RenderScript's layout
 * (little-endian, each element padded to its byte size), so that copyTo returns what a kernel
 * wrote. A USAGE_IO_INPUT allocation gets a real Surface: a frame written into that surface is
 * queued, the allocation's buffer-available listener is called, and ioReceive latches the next
 * queued frame, as a BufferQueue would.
 */
package com.rallerel.ColorCamera.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.renderscript.Allocation;
import android.renderscript.Type;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Allocation.class)
public class ShadowAllocation {
  private static final Map<Surface, ShadowAllocation> consumers = new ConcurrentHashMap<>();

  @RealObject private Allocation realAllocation;
  private byte[] data;
  private final ArrayDeque<byte[]> queuedFrames = new ArrayDeque<>();
  private Surface surface;

  /** The IO_INPUT allocation that consumes frames written into this surface, or null. */
  static ShadowAllocation consumerOf(Surface surface) {
    return consumers.get(surface);
  }

  @Implementation
  protected synchronized Surface getSurface() {
    if ((realAllocation.getUsage() & Allocation.USAGE_IO_INPUT) == 0) {
      // This throws IllegalStateException, where Allocation throws RSInvalidStateException, so a
      // catch of that type misses it.
      throw new IllegalStateException("Allocation is not a surface texture.");
    }
    if (surface == null) {
      surface = new Surface(new SurfaceTexture(false));
      consumers.put(surface, this);
    }
    return surface;
  }

  @Implementation
  protected synchronized void ioReceive() {
    if (!queuedFrames.isEmpty()) {
      data = queuedFrames.poll();
    }
  }

  @Implementation
  protected void copyTo(int[] destination) {
    // Allocation checks the element type and length here; this stub does not, and a longer
    // destination fails with BufferUnderflowException.
    ByteBuffer.wrap(data()).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(destination);
  }

  /** Each RGBA cell becomes a pixel of that colour, whatever the bitmap's memory layout. */
  @Implementation
  protected void copyTo(Bitmap bitmap) {
    byte[] rgba = data();
    int[] pixels = new int[rgba.length / 4];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = Color.argb(rgba[4 * i + 3] & 255, rgba[4 * i] & 255, rgba[4 * i + 1] & 255, rgba[4 * i + 2] & 255);
    }
    bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
  }

  /** A producer wrote a frame into this allocation's surface. */
  void queueFrame(byte[] frame) {
    synchronized (this) {
      queuedFrames.add(frame);
    }
    Allocation.OnBufferAvailableListener listener = ReflectionHelpers.getField(realAllocation, "mBufferNotifier");
    if (listener != null) {
      listener.onBufferAvailable(realAllocation);
    }
  }

  Type type() {
    return realAllocation.getType();
  }

  /** The allocation's bytes: the latched frame, or cells sized by its type. */
  synchronized byte[] data() {
    if (data == null) {
      data = new byte[type().getCount() * type().getElement().getBytesSize()];
    }
    return data;
  }

  static ShadowAllocation of(Allocation allocation) {
    return Shadow.extract(allocation);
  }
}
