/*
 * Turns camera frames into color swatches for the view. The camera writes frames into a YUV input
 * allocation through its Surface. Each new buffer posts the inner task to a background handler
 * thread. The task skips ahead to the newest frame and runs the script. In average mode it reads
 * one color back from a one-element buffer; in dominant mode it copies the frame into a Bitmap and
 * clusters it. start() must run before frames can be processed, and stop() ends that thread before
 * the allocations and script are destroyed.
 */
package com.rallerel.ColorCamera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Size;
import android.view.Surface;

public class ColorCameraProcessor {
  public enum AnalysisMethod { AVERAGE, DOMINANT }

  private Size imageSize;

  private ScriptC_average averageScript;
  private Allocation inputAllocation;
  private Allocation outputAllocation;
  private Allocation bruteForceOutputAllocation;
  private ProcessingTask imageTask;
  private Handler processingHandler;
  private ColorCameraView view;
  private HandlerThread processingThread;

  /**
   * Written from the caller's thread and read by run() on the processing thread. The initial null
   * is not AVERAGE, so it takes the dominant branch.
   */
  private AnalysisMethod analysisMethod;

  public ColorCameraProcessor(RenderScript rs, Size imageSize, ColorCameraView view) {
    this.imageSize = imageSize;
    this.view = view;

    Type.Builder inputYuvBuilder = new Type.Builder(rs, Element.YUV(rs));
    inputYuvBuilder.setX(imageSize.getWidth());
    inputYuvBuilder.setY(imageSize.getHeight());
    inputYuvBuilder.setYuvFormat(ImageFormat.YUV_420_888);

    // USAGE_IO_INPUT lets this allocation take buffers from a Surface producer, which is what
    // getInputSurface returns. USAGE_SCRIPT lets the script read it.
    inputAllocation = Allocation.createTyped(rs, inputYuvBuilder.create(), Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);

    Type.Builder outputBuilder = new Type.Builder(rs, Element.RGBA_8888(rs));
    outputBuilder.setX(imageSize.getWidth());
    outputBuilder.setY(imageSize.getHeight());

    // Same size as the input. The dominant branch copies it into a Bitmap of imageSize, so the two
    // must match.
    outputAllocation = Allocation.createTyped(rs, outputBuilder.create(), Allocation.USAGE_SCRIPT);

    Type.Builder reductionOutputBuilder = new Type.Builder(rs, Element.U8_3(rs));
    reductionOutputBuilder.setX(1);

    bruteForceOutputAllocation = Allocation.createSized(rs, Element.I32_3(rs), 1);

    averageScript = new ScriptC_average(rs);
    averageScript.set_width(imageSize.getWidth());
    averageScript.set_height(imageSize.getHeight());

    // The constructor registers the task as the buffer listener, so buffers can arrive before
    // start(). Until then they are only counted, because processingHandler is still null.
    imageTask = new ProcessingTask(inputAllocation);
  }

  public Surface getInputSurface() {
    return this.inputAllocation.getSurface();
  }

  public void setAnalysisMethod(AnalysisMethod method) {
    this.analysisMethod = method;
  }

  public void start() {
    processingThread = new HandlerThread("ColorCameraProcessor");
    processingThread.start();
    processingHandler = new Handler(processingThread.getLooper());
  }

  public void stop() {
    // The thread is stopped and joined first, so no run() can still be using the allocations when
    // they are destroyed below.
    processingThread.quitSafely();
    try {
      processingThread.join();
      processingThread = null;
      // This locks the same monitor as onBufferAvailable. A buffer callback then sees either the
      // live handler or null, never a handler whose looper has quit.
      synchronized (imageTask) {
        processingHandler = null;
      }
      inputAllocation.destroy();
      outputAllocation.destroy();
      bruteForceOutputAllocation.destroy();
      averageScript.destroy();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  class ProcessingTask implements Runnable, Allocation.OnBufferAvailableListener  {
    /**
     * Guarded by the task's own monitor. It counts buffers signalled since the last run().
     */
    private int mPendingFrames = 0;

    private Allocation mInputAllocation;

    public ProcessingTask(Allocation input) {
      mInputAllocation = input;
      mInputAllocation.setOnBufferAvailableListener(this);
    }

    @Override
    public void onBufferAvailable(Allocation a) {
      synchronized(this) {
        mPendingFrames++;
        if (processingHandler != null) {
          // One post per buffer can queue several runs; run() removes the extras.
          processingHandler.post(this);
        }
      }
    }

    @Override
    public void run() {
      // Find out how many frames have arrived
      int pendingFrames;
      synchronized(this) {
        pendingFrames = mPendingFrames;
        // For example, if three buffers arrive while a frame is being processed, pendingFrames is
        // 3. The two extra posted runs are removed, and the loop below calls ioReceive three
        // times.
        mPendingFrames = 0;

        // Discard extra messages in case processing is slower than frame rate.
       processingHandler.removeCallbacks(this);
      }

      // Get to newest input
      for (int i = 0; i < pendingFrames; i++) {
        // Each ioReceive latches the next queued buffer, so only the last one latched is analysed.
        mInputAllocation.ioReceive();
      }
      averageScript.set_input(mInputAllocation);

      if(analysisMethod == AnalysisMethod.AVERAGE) {
        averageScript.forEach_brute_force_average(outputAllocation);
        // The first kernel covers the full-size output and the second the one-element buffer,
        // whose contents are then copied to the host.
        averageScript.forEach_get_brute_force_average_value(bruteForceOutputAllocation);

        int values[] = new int[4];
        bruteForceOutputAllocation.copyTo(values);

        Swatch swatch = new Swatch();
        swatch.r  = values[0];
        swatch.g = values[1];
        swatch.b = values[2];
        swatch.size = 100;
        view.onColorsExtracted(new Swatch[] {swatch});

      }else{
        averageScript.forEach_pass_through(outputAllocation);
        Bitmap bm = Bitmap.createBitmap(imageSize.getWidth(), imageSize.getHeight(), Bitmap.Config.ARGB_8888);
        outputAllocation.copyTo(bm);
        // For a 320x240 frame, the aspect ratio is 1.333. DominantColors sizes the thumbnail to
        // sqrt(1000/1.333) = 27 rows and 36 columns, which is 972 pixels, before clustering.
        Swatch[] swatches = DominantColors.evaluate(bm, 1000);
        view.onColorsExtracted(swatches);
      }
      // Reached after both branches, so it runs once per processed frame.
      averageScript.invoke_reset();
    }
  };

}
