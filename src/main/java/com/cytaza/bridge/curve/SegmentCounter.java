package com.cytaza.bridge.curve;

import com.badlogic.gdx.math.Vector2;

/**
 * Chooses how many segments to use when drawing a cubic Bezier curve.
 */
public final class SegmentCounter {

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float)Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * Treats the curve as straight when both control-to-end directions match start-to-end within
     * 0.1 per unit-vector component.
     */
    static int countSegments(float startX, float startY,
                            float controlX1, float controlY1,
                            float controlX2, float controlY2,
                            float endX, float endY) {
        boolean linear = true;
        // direction start -> end
        Vector2 dv = new Vector2(endX - startX, endY - startY); dv.nor();
        // direction control1 -> end
        Vector2 cv1 = new Vector2(endX - controlX1, endY - controlY1); cv1.nor();
        if (Math.abs(dv.x - cv1.x) > 0.1f || Math.abs(dv.y - cv1.y) > 0.1f)
            linear = false;
        else {
            // direction control2 -> end; a control point on the end point counts as aligned
            Vector2 cv2 = new Vector2(endX - controlX2, endY - controlY2);
            // Skipped when the second control point lies within 0.1 of the end, because its
            // direction is undefined there.
            if (!(cv2.len() < 0.1f)) {
                cv2.nor();
                if (Math.abs(dv.x - cv2.x) > 0.1f || Math.abs(dv.y - cv2.y) > 0.1f)
                    linear = false;
            }
        }

        int segs;
        if (linear) {
            // Nearly straight curve: a few segments suffice
            segs = 4;
        } else {
            float d1 = distance(startX, startY, controlX1, controlY1);
            float d2 = distance(controlX1, controlY1, controlX2, controlY2);
            float d3 = distance(controlX2, controlY2, endX, endY);
            // The cast comes before the division. For example, a polygon length of 57.9 gives 57 /
            // 10 = 5 segments.
            segs = (int)(d1 + d2 + d3) / 10;
            // The floor of 2 also covers short control polygons under 20 units.
            if (segs < 2) segs = 2;
        }
        return segs;
    }
}
