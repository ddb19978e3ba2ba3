/*
 * Groups points into a fixed number of clusters using k-means. Seeds are drawn from the input with
 * a fixed-seed Random, so the same input always gives the same clustering. Each pass assigns every
 * point to its nearest centroid, adds it into a fresh accumulator built reflectively from
 * entryPointClass, and divides by the cluster's count. A cluster left empty keeps its previous
 * centroid. The loop stops after maxCycles or once the number of reassigned points stabilises.
 */
package com.rallerel.ColorCamera;

import android.util.Log;

import java.util.Random;

public class KMeans {

  public interface ClusterPoint<T> {
    /**
     * Only compared, never summed, so a squared measure works. A result of 0 is treated as "same
     * point" during seeding.
     */
    float distance(T otherPoint);
    void add(T otherPoint);
    void divide(int scalar);
  }

  public static class Cluster<T> {
    public T centroid;
    /**
     * The number of points assigned to this cluster in the final pass.
     */
    public int size;
  }

  public static Cluster[] evaluate(
          ClusterPoint[] input,
          int numClusters,
          int maxCycles,
          int convergenceDifference,
          Class entryPointClass) {
    int pointCount = input.length;
    ClusterPoint[] clusters = new ClusterPoint[numClusters];
    int[] clusterSizes = new int[numClusters];
    Random random = new Random(3708L);

    // Initialize the cluster centroids
    for (int i = 0; i < numClusters; i++) {
      boolean gotUniqueSeed = true;
      // A seed that equals an earlier one is redrawn at most ten times; after that the duplicate
      // is kept.
      for (int retry = 0; gotUniqueSeed && retry < 10; ++retry) {
        // Keep trying to find "unique" initial conditions
        clusters[i] = input[randomInt(0, pointCount - 1, random)];

        gotUniqueSeed = false;
        for (int j = 0; j < i; ++j) {
          if (clusters[j].distance(clusters[i]) == 0) {
            gotUniqueSeed = true;
            break;
          }
        }
      }
    }

    int convergence = 0;
    int iteration = 0;
    // Starting one above the threshold forces the first pass: |0 - (d+1)| > d.
    int lastConvergence = convergenceDifference + 1;
    int[] currentClasses = new int[pointCount];
    // At most maxCycles iterations. The loop stops early when the count of reassigned points
    // changes by no more than convergenceDifference between passes.
    while (iteration < maxCycles && Math.abs(convergence - lastConvergence) > convergenceDifference) {
      lastConvergence = convergence;
      ClusterPoint[] sums = new ClusterPoint[numClusters];
      for(int c = 0; c < numClusters; c++) {
        try {
          // entryPointClass needs a no-arg constructor that starts at zero, as LabColor's does. If
          // construction fails, the slot stays null.
          sums[c] = (ClusterPoint)entryPointClass.newInstance();
        }catch(Exception e) {
          Log.d("ColorCamera", e.getMessage());
        }
      }
      // Sizes are reset each pass, so the returned sizes describe the last assignment.
      clusterSizes = new int[numClusters];
      convergence = 0;

      // Aggregate the points for the given clusters
      for (int i = 0; i < pointCount; i++) {
        ClusterPoint point = input[i];
        int clusterId = findNearestCluster(point, clusters);

        // currentClasses starts all zero, so on the first pass points nearest cluster 0 do not
        // count as reassigned.
        if (currentClasses[i] != clusterId) {
          convergence += 1;
          currentClasses[i] = clusterId;
        }

        clusterSizes[clusterId] += 1;
        sums[clusterId].add(point);
      }

      // Create new clusters from the computed cluster centroids
      for (int i = 0; i < numClusters; i++) {
        int size = clusterSizes[i];
        if (size > 0) {
          // Turns the sum into the mean of the assigned points.
          sums[i].divide(size);
        } else {
          // Re-use old cluster
          sums[i] = clusters[i];
        }
      }
      iteration += 1;
      // The averaged accumulators become the centroids for the next pass and for the result.
      clusters = sums;
    }

    Cluster[] results = new Cluster[numClusters];
    for(int i = 0; i < clusters.length; i++) {
      Cluster c = new Cluster();
      c.centroid = clusters[i];
      c.size = clusterSizes[i];
      results[i] = c;
    }

    return results;


  }

  private static int findNearestCluster(ClusterPoint point, ClusterPoint[] clusters) {
    int nearestCluster = 0;
    float nearestDistanceSq = Float.POSITIVE_INFINITY;
    for (int i = 0; i < clusters.length; i++) {
      float distanceSq = point.distance(clusters[i]);
      // The strict comparison sends ties to the lowest index.
      if (distanceSq < nearestDistanceSq) {
        nearestCluster = i;
        nearestDistanceSq = distanceSq;
      }
    }
    return nearestCluster;
  }

  private static int randomInt(int min, int max, java.util.Random random) {
    // The range is inclusive. With an empty input, max is -1, nextInt(0) is called and throws
    // IllegalArgumentException.
    return random.nextInt((max - min) + 1) + min;
  }
}
