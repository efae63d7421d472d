/*
 * Estimates a cubic Bezier curve's length by summing straight chords between sampled points, then
 * turns that length into a point count; fillArcLengths calls bezierPoint once per sample.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.math.Vector2;

/**
 * Approximates the arc length of a cubic Bezier curve from 10 samples
 * and derives a segment count from it.
 */
final class BezierLength {

    /**
     * lengths needs at least 10 slots and receives running totals at t = 0, 0.1 … 0.9. The result
     * is the total divided by 4 and truncated, raised to at least 2, plus 1: a total of 30 gives
     * 8, and a total of 5 gives 3.
     */
    static int fillArcLengths(float[] lengths, float startX, float startY,
                       float controlX1, float controlY1,
                       float controlX2, float controlY2,
                       float endX, float endY) {
        Vector2 p0 = new Vector2(startX, startY), pk = new Vector2();
        lengths[0] = 0f;
        float totalLen = 0f;
        int lutQuality = 10;
        for (int k = 1; k < lutQuality; k++) {
            bezierPoint(pk, startX, startY, controlX1, controlY1, controlX2, controlY2, endX, endY, k / (float)lutQuality);
            float dx = pk.x - p0.x, dy = pk.y - p0.y;
            totalLen += (float)Math.sqrt(dx*dx + dy*dy);
            lengths[k] = totalLen;
            // Each bezierPoint call overwrites pk, so p0 takes a copy; sharing the object would
            // make every later chord zero.
            p0 = pk.cpy();
        }
        int segment = (int)(lengths[lutQuality-1] / 4f);
        if (segment < 2) segment = 2;
        return segment + 1;
    }

    /**
     * Uses the power form a·t³ + b·t² + c·t + start on each axis, which gives the start at t = 0
     * and the end at t = 1.
     */
    static void bezierPoint(Vector2 out,
                             float sx, float sy, float c1x, float c1y,
                             float c2x, float c2y, float ex, float ey, float t) {
        float cx = 3f * (c1x - sx);
        float bx = 3f * (c2x - c1x) - cx;
        float ax = ex - sx - cx - bx;
        float cy = 3f * (c1y - sy);
        float by = 3f * (c2y - c1y) - cy;
        float ay = ey - sy - cy - by;
        float t2 = t * t, t3 = t2 * t;
        out.x = cx*t + (bx*t2 + ax*t3) + sx;
        out.y = ay*t3 + by*t2 + cy*t + sy;
    }
}
