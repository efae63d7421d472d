/*
 * Holds eleven parallel entries of x, y, angle and width that share an index, a lookup array
 * listing each index 0 to 10 exactly once in a reordered sequence, and progress and step counters
 * that start at zero.
 */
package com.cytaza.bridge.curve;

final class TrainLayout {
    final float[] xPositions = new float[]{160.0f, 280.0f, 400.0f, 162.0f, 282.0f, 402.0f, 240.0f, 360.0f, 286.0f, 406.0f, 526.0f};
    final float[] yPositions = new float[]{240.0f, 240.0f, 240.0f, 240.0f, 240.0f, 240.0f, 320.0f, 320.0f, 245.0f, 245.0f, 245.0f};
    final float[] angles = new float[]{0.0f, 0.0f, 0.0f, 45.0f, 45.0f, 45.0f, 0.0f, 0.0f, 117.0f, 117.0f, 117.0f};
    final float[] widths = new float[]{120.0f, 120.0f, 120.0f, 120.0f, 120.0f, 120.0f, 120.0f, 120.0f, 97.0f, 97.0f, 97.0f};

    final int[] lookup = new int[]{0, 1, 2, 3, 8, 4, 9, 5, 10, 6, 7};
    float progress = 0.0f;
    int step = 0;

    public TrainLayout() {
    }

}
