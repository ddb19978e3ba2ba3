/*
 * Stand-in for the class that the RenderScript compiler generates from src/main/rs/average.rs.
 * These machines have no RenderScript compiler, so there is no bitcode to hand over: the arrays
 * are empty, and under Robolectric the RenderScript stand-in in stubs/shadows runs average.rs's
 * kernels in Java instead. An app build with the compiler generates the real class.
 */
package com.rallerel.ColorCamera;

public class averageBitCode {
  public static byte[] getBitCode32() {
    return new byte[0];
  }

  public static byte[] getBitCode64() {
    return new byte[0];
  }
}
