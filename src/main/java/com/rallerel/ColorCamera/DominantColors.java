package com.rallerel.ColorCamera;

import android.graphics.Bitmap;

import androidx.core.graphics.ColorUtils;

public class DominantColors {
  /**
   * Downscales to about maxPixels pixels, clusters them in CIELAB into 16 groups, and returns one
   * swatch per cluster.
   */
  public static Swatch[] evaluate(Bitmap bitmap, int maxPixels) {
    // Compute approximate scaled-down bitmap size
    double aspectRatio = (double) bitmap.getWidth() / bitmap.getHeight();
    // Keeps the aspect ratio, and truncation keeps the product at or under maxPixels. For example,
    // 640x480 with 1000 gives height 27 and width 36, which is 972 pixels.
    int thumbnailHeight = (int)Math.sqrt(maxPixels / aspectRatio);
    int thumbnailWidth = (int)(aspectRatio * thumbnailHeight);

    // Create downsampled bitmap and compute the colors
    Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, thumbnailHeight, false);
    LabColor[] labColors = getLabColors(thumbnail, thumbnailWidth, thumbnailHeight);
    int k = 16;
    int maxCycles = 20;
    KMeans.Cluster<LabColor>[] clusters =
            KMeans.evaluate(
                    labColors, k, maxCycles, /* convergenceDifference= */ 50, LabColor.class);

    // Create the swatches
    return convertClustersToSwatches(clusters);
  }

  // Extract the pixels from the Bitmap and convert them to CIELAB colors
  private static LabColor[] getLabColors(Bitmap bitmap, int width, int height) {
    int[] rgbPixels = new int[width * height];
    bitmap.getPixels(rgbPixels, 0, width, 0, 0, width, height);
    LabColor[] labPixels = new LabColor[rgbPixels.length];
    // One buffer is reused for every pixel, since each LabColor stores its own copy of the three
    // values.
    double[] labBuf = new double[3];
    for (int i = 0; i < labPixels.length; ++i) {
      // Convert the RGB values to LAB
      ColorUtils.colorToLAB(rgbPixels[i], labBuf);
      labPixels[i] = new LabColor(labBuf[0], labBuf[1], labBuf[2]);
    }
    return labPixels;
  }

  // Convert the LAB color clusters into swatches containing RGB colors
  private static Swatch[] convertClustersToSwatches(KMeans.Cluster<LabColor>[] clusters) {
    Swatch[] swatches = new Swatch[clusters.length];
    for (int i = 0; i < swatches.length; ++i) {
      LabColor color = clusters[i].centroid;
      int rgbColor = ColorUtils.LABToColor(color.x, color.y, color.z);
      Swatch swatch = new Swatch();
      // LABToColor yields an ARGB int, and the alpha byte is dropped here.
      swatch.r = (rgbColor >> 16) & 255;
      swatch.g = (rgbColor >> 8) & 255;
      swatch.b = (rgbColor >> 0) & 255;
      // size is the number of thumbnail pixels in the cluster.
      swatch.size = clusters[i].size;
      swatches[i] = swatch;
    }
    return swatches;
  }
}
