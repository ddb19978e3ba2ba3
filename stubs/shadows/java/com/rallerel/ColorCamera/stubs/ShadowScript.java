/*
 * Part of the RenderScript stand-in for Robolectric: the compiled average script can't run in a
 * JVM, so this shadow keeps the script's globals and runs the kernels of src/main/rs/average.rs in
 * Java, computing what that source computes. Its slots are average.rs's: globals width (0),
 * height (1), fillColor (2) and input (3); invokable reset (0); kernels brute_force_average (1),
 * get_brute_force_average_value (2), fill (3) and pass_through (4). ScriptC loads only "average".
 */
package com.rallerel.ColorCamera.stubs;

import android.renderscript.Allocation;
import android.renderscript.BaseObj;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

@Implements(Script.class)
public class ShadowScript {
  private float width;
  private float height;
  private Allocation input;
  private int sumR;
  private int sumG;
  private int sumB;

  @Implementation
  protected void setVar(int index, float v) {
    // Other float globals, fillColor among them, are dropped.
    if (index == 0) width = v;
    if (index == 1) height = v;
  }

  @Implementation
  protected void setVar(int index, BaseObj o) {
    if (index == 3) input = (Allocation) o;
  }

  /** reset: clears the running sums. */
  @Implementation
  protected void invoke(int slot) {
    // The slot is ignored, so every invoke runs reset.
    sumR = 0;
    sumG = 0;
    sumB = 0;
  }

  @Implementation
  protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, Script.LaunchOptions sc) {
    // Launch options and the FieldPacker are ignored, so a launch always covers every cell.
    Type launch = (ain != null ? ain : aout).getType();
    int columns = launch.getX();
    int rows = Math.max(1, launch.getY());
    byte[] out = aout == null ? null : ShadowAllocation.of(aout).data();
    ShadowAllocation frame = input == null ? null : ShadowAllocation.of(input);
    byte[] yuv = frame == null ? null : frame.data();
    int frameWidth = frame == null ? 0 : frame.type().getX();
    int frameHeight = frame == null ? 0 : frame.type().getY();
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < columns; x++) {
        int cell = y * columns + x;
        switch (slot) {
          case 1: // brute_force_average
            int[] color = inputColor(yuv, frameWidth, frameHeight, x, y);
            sumR += color[0];
            sumG += color[1];
            sumB += color[2];
            break;
          case 2: // get_brute_force_average_value
            float pixels = width * height;
            ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
                .put(cell * 4, (int) (sumR / pixels))
                .put(cell * 4 + 1, (int) (sumG / pixels))
                .put(cell * 4 + 2, (int) (sumB / pixels));
            break;
          case 4: // pass_through
            int[] rgba = inputColor(yuv, frameWidth, frameHeight, x, y);
            for (int c = 0; c < 4; c++) out[cell * 4 + c] = (byte) rgba[c];
            break;
          default:
            // Unlike the compiled script, fill (slot 3) throws here.
            throw new UnsupportedOperationException("average.rs kernel " + slot + " is not run by this stand-in");
        }
      }
    }
  }

  /** rsGetElementAtYuv_uchar_Y/U/V on the input frame (YUV 4:2:0, planar), then rsYuvToRGBA_uchar4. */
  private static int[] inputColor(byte[] yuv, int frameWidth, int frameHeight, int x, int y) {
    int chroma = (y / 2) * (frameWidth / 2) + x / 2;
    int luma = (yuv[y * frameWidth + x] & 255) - 16;
    int u = (yuv[frameWidth * frameHeight + chroma] & 255) - 128;
    int v = (yuv[frameWidth * frameHeight * 5 / 4 + chroma] & 255) - 128;
    return new int[] {
        clamp((luma * 298 + v * 409 + 128) >> 8),
        clamp((luma * 298 - u * 100 - v * 208 + 128) >> 8),
        clamp((luma * 298 + u * 516 + 128) >> 8),
        255};
  }

  private static int clamp(int channel) {
    return Math.max(0, Math.min(255, channel));
  }

  /**
   * Robolectric's RenderScript shadow gives every element the id 1, and RenderScript objects
   * compare by id, so every element would match every other; here each element has its own.
   */
  @Implements(RenderScript.class)
  public static class ShadowElementIds extends ShadowRenderScript {
    private static final AtomicLong lastId = new AtomicLong(1);

    @Implementation
    @Override
    protected long rsnElementCreate(long con, long type, int kind, boolean norm, int vecSize) {
      return lastId.incrementAndGet();
    }
  }

  @Implements(ScriptC.class)
  public static class ShadowScriptC extends ShadowScript {
    /** The script's id, where the runtime would load its bitcode. */
    @Implementation
    protected static long internalStringCreate(RenderScript rs, String resName, byte[] bitcode) {
      return "average".equals(resName) ? 1 : 0;
    }
  }
}
