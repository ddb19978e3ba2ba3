/*
 * A CIELAB color used as a k-means point. add and divide accumulate a mean, and distance gives a
 * squared CIE94 difference with unit weights. Squared CIE76 and CIE2000 differences are also
 * provided.
 */
package com.rallerel.ColorCamera;

public class LabColor implements KMeans.ClusterPoint<LabColor> {
  // DeltaE weighting parameters
  private static final double KL = 1.0d;
  private static final double KC = 1.0d;
  private static final double KH = 1.0d;

  /**
   * x is lightness L, y is a and z is b; DominantColors fills them from colorToLAB in that order
   * and reads them back the same way.
   */
  public double x;
  public double y;
  public double z;

  /**
   * KMeans builds accumulators through this constructor, so sums start at zero.
   */
  public LabColor() {}

  public LabColor(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  @Override
  public void add(LabColor color) {
    this.x += color.x;
    this.y += color.y;
    this.z += color.z;
  }

  @Override
  public void divide(int scalar) {
    // KMeans only calls this with a positive cluster count.
    this.x /= scalar;
    this.y /= scalar;
    this.z /= scalar;
  }

  @Override
  public float distance(LabColor otherColor) {
        // The value is squared and never rooted, which is enough for nearest-centroid comparisons.
        return CIE94SquaredColorDifference(this, otherColor);
  }



  public float CIE76SquaredColorDifference(LabColor p1, LabColor p2) {
    double L1 = p1.x, a1 = p1.y, b1 = p1.z;
    double L2 = p2.x, a2 = p2.y, b2 = p2.z;
    // For example, (50,0,0) against (53,4,0) gives 9 + 16 = 25.
    return (float) (Math.pow((L2-L1), 2) + Math.pow((a2-a1), 2) + Math.pow((b2-b1), 2));
  }

  private double chroma(double a, double b) {
    return Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
  }

  private float CIE94SquaredColorDifference(LabColor p1, LabColor p2) {
    double L1 = p1.x, a1 = p1.y, b1 = p1.z;
    double L2 = p2.x, a2 = p2.y, b2 = p2.z;

    double c1 = chroma(a1, b1);
    double c2 = chroma(a2, b2);
    double deltaC = c1 - c2;

    // The part of the a/b difference not explained by the chroma change. For (50,10,0) and
    // (50,0,10), both chromas are 10, so deltaC is 0 and deltaH = sqrt(200), about 14.14.
    double deltaH = Math.sqrt(Math.pow(a1 - a2, 2) + Math.pow(b1 - b2, 2) - Math.pow(deltaC, 2));

    // Both weights use c1 only, so the order of arguments can change the result. Continuing the
    // example: 14.14 / 1.15 is about 12.30, giving dE of about 151.3.
    double dE = Math.pow((L1 - L2) / (KL), 2) +
            Math.pow(deltaC / (KC * (1 + 0.045 * c1)), 2) +
            Math.pow(deltaH / (KH * (1 + 0.015 * c1)), 2);

    return (float) dE;
  }

  private double hueAngle(double a, double b) {
    // The a = 0 axis is handled without atan2, returning 0, 90 or 270 degrees.
    if (a == 0) {
      if (b == 0) return 0;
      else if (b > 0) return 90;
      return 270;
    }
    double hDegrees = Math.toDegrees(Math.atan2(b, a));
    // Maps atan2's (-180, 180] into [0, 360); for example, -45 becomes 315.
    if (hDegrees < 0)  hDegrees += 360;
    return hDegrees % 360;
  }

  private float CIE2000SquaredColorDifference(LabColor p1, LabColor p2) {
    double L1 = p1.x, a1 = p1.y, b1 = p1.z;
    double L2 = p2.x, a2 = p2.y, b2 = p2.z;

    double c1 = chroma(a1, b1);
    double c2 = chroma(a2, b2);

    double divisor = Math.pow(25, 7);
    double gDivisor = (c1 + c2) / 2d;
    // G compresses small chromas. At a mean chroma of 25 it is (1 - sqrt(0.5)) / 2, about 0.146,
    // which stretches a by that fraction.
    double gConstant = (1 - Math.sqrt(Math.pow(gDivisor, 7) / (Math.pow(gDivisor,7) + divisor))) / 2d;

    double aPrime1 = a1 * (1 + gConstant);
    double aPrime2 = a2 * (1 + gConstant);

    double cPrime1 = chroma(aPrime1, b1);
    double cPrime2 = chroma(aPrime2, b2);

    double hPrime1 = hueAngle(aPrime1, b1);
    double hPrime2 = hueAngle(aPrime2, b2);

    // Lightness
    double lPrimeDiff = L2 - L1;

    // Chroma Difference
    double cPrimeDiff = cPrime2 - cPrime1;

    double hDiff = Math.abs(hPrime1 - hPrime2);

    // Hue Difference
    double hPrimeDiff = cPrime1 * cPrime2 == 0 ? 0d
            : hDiff <= 180d ? hPrime2 - hPrime1
            : hPrime2 <= hPrime1 ? hPrime2 - hPrime1 + 360d
            : hPrime2 - hPrime1 - 360d;

    double hPrimeDiffMeasure = 2 * Math.sqrt(cPrime1 * cPrime2) * Math.sin(Math.toRadians(hPrimeDiff / 2));

    // Arithmetic means
    double lPrimeMean = (L1 + L2) / 2d;
    double cPrimeMean = (cPrime1 + cPrime2) / 2d;
    double hPrimeMean = (cPrime1 * cPrime2 == 0) ? hPrime1 + hPrime2
            : (hDiff > 180d) ? (hPrime1 + hPrime2 + 360d) / 2d
            : (hPrime1 + hPrime2) / 2d;

    // Hue-dependent weight that feeds sH.
    double t = 1 - (0.17 * Math.cos(Math.toRadians(hPrimeMean - 30))) +
            (0.24 * Math.cos(Math.toRadians(2 * hPrimeMean))) +
            (0.32 * Math.cos(Math.toRadians(3 * hPrimeMean + 6))) -
            (0.20 * Math.cos(Math.toRadians(4 * hPrimeMean - 63)));

    double sL = 1 + (0.015 * Math.pow(lPrimeMean - 50, 2) / Math.sqrt(20 + Math.pow(lPrimeMean - 50, 2)));
    double sC = 1 + (0.045 * cPrimeMean);
    double sH = 1 + (0.015 * cPrimeMean * t);

    // Rotation term peaking at 30 degrees near a mean hue of 275. With rC it gives rT, which
    // couples chroma and hue differences.
    double deltaTheta = 30 * Math.exp(-Math.pow((hPrimeMean - 275d) / 25d, 2));
    divisor = Math.pow(25, 7);
    double rC = 2 * Math.sqrt(Math.pow(cPrimeMean, 7) / (Math.pow(cPrimeMean, 7) + divisor));
    double rT = -rC * Math.sin(2 * Math.toRadians(deltaTheta));

    // Squared sum of the weighted lightness, chroma and hue terms plus the rotation cross term,
    // with no square root.
    return (float) (Math.pow(lPrimeDiff / (KL * sL), 2) + Math.pow(cPrimeDiff / (KC * sC), 2) +
            Math.pow(hPrimeDiffMeasure / (KH * sH), 2) + (rT * (cPrimeDiff / (KC * sC)) * (hPrimeDiffMeasure / (KH * sH))));
  }

}
