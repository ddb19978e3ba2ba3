/*
 * Tests the colour-analysis pieces. DominantColors is run on a half-and-half bitmap, and KMeans on
 * hand-placed Lab points to check averaging, a one-pass limit and duplicate seeds. LabColor's
 * one-sided distance is checked by hand. The average RenderScript kernels are checked to reject
 * allocations of the wrong element type.
 */
package com.rallerel.ColorCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ColorRulesTest {
  @Test
  public void dominantColorsClustersAThumbnailOfAtMostMaxPixels() {
    // Left half yellow, right half green, split at x = 320.
    Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(250, 200, 20));
    Paint paint = new Paint();
    paint.setColor(Color.rgb(30, 120, 60));
    new Canvas(bitmap).drawRect(320, 0, 640, 480, paint);

    // The expected total of 36*27 = 972 pixels fits under the 1000 limit and keeps the 4:3 shape;
    // each half gets 18 columns, so 18*27 = 486 pixels.
    Swatch[] swatches = DominantColors.evaluate(bitmap, 1000);

    // The sum check below, with the two sizes of 486, means the other 14 swatches are empty.
    assertEquals(16, swatches.length);
    Arrays.sort(swatches, (a, b) -> b.size - a.size);
    assertEquals(36 * 27, Arrays.stream(swatches).mapToInt(s -> s.size).sum());
    assertEquals(18 * 27, swatches[0].size);
    assertEquals(18 * 27, swatches[1].size);
    // Yellow is the swatch with the larger red channel, 250 against 30.
    Swatch yellow = swatches[0].r > swatches[1].r ? swatches[0] : swatches[1];
    Swatch green = yellow == swatches[0] ? swatches[1] : swatches[0];
    assertEquals(Color.rgb(250, 200, 20), Color.rgb(yellow.r, yellow.g, yellow.b), 0x010101);
    assertEquals(Color.rgb(30, 120, 60), Color.rgb(green.r, green.g, green.b), 0x010101);
  }

  @Test
  public void kMeansAveragesEachGroupWithinMaxCyclesAndLeavesDuplicateSeedsEmpty() {
    LabColor[] points = {
        new LabColor(10, 0, 0), new LabColor(12, 0, 0), new LabColor(14, 0, 0),
        new LabColor(80, 20, 0), new LabColor(84, 20, 0)};
    // The groups settle at {10,12,14} and {80,84}: centroid x values (10+12+14)/3 = 12 and
    // (80+84)/2 = 82, and y = 20.
    KMeans.Cluster<LabColor>[] clusters = KMeans.evaluate(points, 2, 20, 0, LabColor.class);
    // Cluster order is not fixed, so the dark one is picked by size.
    KMeans.Cluster<LabColor> dark = clusters[0].size == 3 ? clusters[0] : clusters[1];
    KMeans.Cluster<LabColor> light = dark == clusters[0] ? clusters[1] : clusters[0];
    assertEquals(3, dark.size);
    assertEquals(12, dark.centroid.x, 1e-9);
    assertEquals(2, light.size);
    assertEquals(82, light.centroid.x, 1e-9);
    assertEquals(20, light.centroid.y, 1e-9);

    LabColor[] line = {
        new LabColor(0, 0, 0), new LabColor(2, 0, 0), new LabColor(4, 0, 0),
        new LabColor(6, 0, 0), new LabColor(7, 0, 0), new LabColor(20, 0, 0)};
    // Here a is 0 throughout, so distance is plain squared ΔL. [2, 4] is not a stable split:
    // centroids 1 and 9.25 would pull 4 into the first group. So this result shows that the run
    // stopped after one pass.
    int[] onePass = Arrays.stream(KMeans.evaluate(line, 2, 1, 0, LabColor.class)).mapToInt(c -> c.size).sorted().toArray();
    assertEquals("[2, 4]", Arrays.toString(onePass));

    LabColor[] twoColours = {
        new LabColor(10, 0, 0), new LabColor(10, 0, 0), new LabColor(10, 0, 0),
        new LabColor(80, 20, 0), new LabColor(80, 20, 0)};
    // Four clusters over two distinct colours: two end up with size 0.
    int[] sizes = Arrays.stream(KMeans.evaluate(twoColours, 4, 20, 0, LabColor.class)).mapToInt(c -> c.size).sorted().toArray();
    assertEquals("[0, 0, 2, 3]", Arrays.toString(sizes));
  }

  @Test
  public void labDistanceIsSquaredCie94WeightedByThisColoursChroma() {
    LabColor grey = new LabColor(50, 0, 0);
    LabColor red = new LabColor(50, 30, 0);

    // Equal chroma, so ΔL = 10 gives 10² = 100, a squared distance.
    assertEquals(100, new LabColor(60, 0, 0).distance(grey), 1e-3);
    // grey has chroma 0, so the chroma weight is 1 and ΔC = 30 gives 900.
    assertEquals(900, grey.distance(red), 1e-3);
    // Measured from red, whose chroma is 30, the weight is 1 + 0.045·30 = 2.35, giving (30/2.35)²
    // ≈ 163.
    assertEquals(Math.pow(30 / 2.35, 2), red.distance(grey), 1e-3);
    assertEquals(0, red.distance(new LabColor(50, 30, 0)), 1e-6);
  }

  @Test
  public void averageScriptRefusesAllocationsOfTheWrongElement() {
    Application app = RuntimeEnvironment.getApplication();
    RenderScript rs = RenderScript.create(app);
    ScriptC_average script = new ScriptC_average(rs);
    // U8_4 holds four bytes per cell, such as RGBA pixels; I32_3 holds three ints.
    Allocation rgba = Allocation.createSized(rs, Element.U8_4(rs), 4);
    Allocation ints = Allocation.createSized(rs, Element.I32_3(rs), 1);

    // Each kernel must throw RSRuntimeException rather than run: the first three get the three-int
    // allocation, and the last gets the byte one.
    assertThrows(RSRuntimeException.class, () -> script.forEach_brute_force_average(ints));
    assertThrows(RSRuntimeException.class, () -> script.forEach_pass_through(ints));
    assertThrows(RSRuntimeException.class, () -> script.forEach_fill(ints));
    assertThrows(RSRuntimeException.class, () -> script.forEach_get_brute_force_average_value(rgba));
  }
}
