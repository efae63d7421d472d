/*
 * Draws a small animated picture with OpenGL ES 1.0 immediate mode: update advances a swing angle
 * that bounces between about -9 and 11 degrees and a dial angle that only grows, and drawGauge
 * builds the picture from bars, boxes and three fixed outlines placed through drawSegment. Every
 * method pairs each glPushMatrix with a glPopMatrix, so the translation and rotation of one piece
 * are undone before the next. Each helper opens and closes its own imr begin/end batch. drawGauge
 * switches blending on only for the faded pieces and off again before the final rod.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer10;

final class IconRenderer {
    /**
     * Outline as x, y pairs for drawPolygon, which fans triangles from the first pair, scales
     * every value and negates each y; drawSegment type 1 uses it.
     */
    static final float[] bodyShapeA = new float[]{
            11.5f,
            -92.5f,
            17.5f,
            -87.5f,
            29.5f,
            -63.5f,
            30.5f,
            -54.5f,
            1.5f,
            87.5f,
            -1.5f,
            92.5f,
            -12.5f,
            92.5f,
            -21.5f,
            70.5f,
            -29.5f,
            36.5f,
            -30.5f,
            -22.5f,
            -20.5f,
            -70.5f,
            -11.5f,
            -91.5f,
            -6.5f,
            -91.5f};
    /**
     * Same pair layout, used by drawSegment type 2; its last pair repeats the second, so the fan
     * closes back onto its first edge.
     */
    static final float[] bodyShapeB = new float[]{
            8f,
            1f,
            37f,
            -97.5f,
            41f,
            -93.5f,
            35f,
            -42.5f,
            32f,
            -35.5f,
            20f,
            -29.5f,
            22f,
            -23.5f,
            31f,
            -21.5f,
            30f,
            -13.5f,
            39f,
            -4.5f,
            40f,
            8.5f,
            32f,
            17.5f,
            25f,
            17.5f,
            24f,
            24.5f,
            14f,
            24.5f,
            10f,
            27.5f,
            20f,
            38.5f,
            21f,
            43.5f,
            12f,
            95.5f,
            1f,
            98.5f,
            -9f,
            96.5f,
            -17f,
            89.5f,
            -32f,
            60.5f,
            -39f,
            32.5f,
            -32f,
            29.5f,
            -28f,
            20.5f,
            -41f,
            14.5f,
            -41f,
            -10.5f,
            -34f,
            -31.5f,
            -22f,
            -30.5f,
            -20f,
            -33.5f,
            -19f,
            -37.5f,
            -26f,
            -50.5f,
            -18f,
            -64.5f,
            1f,
            -85.5f,
            19f,
            -97.5f,
            37f,
            -97.5f};
    /**
     * Same pair layout, drawn directly by drawGauge at scale 0.65.
     */
    static final float[] bodyShapeC = new float[]{
            -32.5f,
            -43.5f,
            55.5f,
            26.5f,
            71.5f,
            30.5f,
            73.5f,
            33.5f,
            71.5f,
            44.5f,
            66.5f,
            49.5f,
            44.5f,
            48.5f,
            -44.5f,
            7.5f,
            -66.5f,
            -5.5f,
            -73.5f,
            -14.5f,
            -72.5f,
            -32.5f,
            -60.5f,
            -44.5f,
            -48.5f,
            -48.5f};

    /**
     * Sign of each swing step, flipped by update at the bounds; starting at +1 makes swingAngle
     * rise first.
     */
    float swayDirection = 1.0f;
    /**
     * Swing in degrees, starting just above the -9 lower bound.
     */
    float swingAngle = -8.99f;
    /**
     * Dial rotation in degrees; update only adds to it and never wraps it, and cos, sin and
     * glRotatef accept any size.
     */
    float dialAngle = 0.0f;
    /**
     * Chosen by drawGauge when colorMode is 1; lightColor serves every other mode.
     */
    final Color darkColor = new Color(0.08f, 0.03f, 0.0f, 1.0f);
    final Color lightColor = new Color(0.18f, 0.13f, 0.05f, 1.0f);

    /**
     * Places one piece at (x, y) turned by angle degrees, then draws by typeId: 0 a solid bar, 3
     * the same bar with faded ends, 1 outline A plus a 50 by 30 box at y -120, 2 outline B plus
     * two boxes; any other id draws nothing. halfHeight becomes drawBar's x half size and
     * halfWidth its y half size, so (10, 120) gives a bar 20 wide and 240 tall before rotation,
     * shifted arcOffset along x.
     */
    private static void drawSegment(GL10 gl, ImmediateModeRenderer10 imr, float angle, float halfHeight, float halfWidth, float x, float y, float arcOffset, int typeId, Color color) {
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0.0f);
        gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);

        if (typeId == 0) {
            drawBar(gl, imr, halfHeight, halfWidth, arcOffset, 0.0f, color, false);
        }

        if (typeId == 3) {
            drawBar(gl, imr, halfHeight, halfWidth, arcOffset, 0.0f, color, true);
        }

        if (typeId == 1) {
            drawPolygon(gl, imr, IconRenderer.bodyShapeA, 0.62f, -90.0f, 0.0f, 120.0f, color);
            drawBox(gl, imr, 25.0f, 15.0f, -120.0f, color);
        }

        if (typeId == 2) {
            drawPolygon(gl, imr, IconRenderer.bodyShapeB, 0.5f, -270.0f, 0.0f, -30.0f, color);
            drawBox(gl, imr, 6.0f, 20.0f, -20.0f, color);
            drawBox(gl, imr, 8.0f, 8.0f, 0.0f, color);
        }

        gl.glPopMatrix();
    }

    /**
     * Draws a rectangle with half sizes halfW and halfH centred at (x, y) in the current frame.
     */
    private static void drawBar(GL10 gl, ImmediateModeRenderer10 imr, float halfW, float halfH, float x, float y, Color color, boolean fadeEdges) {
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0.0f);

        // with fadeEdges, the bar is extended on both sides by strips fading out to full transparency
        if (fadeEdges && (halfW < halfH)) {
            // Columns run left to right: x -2halfW at alpha 0, -halfW and halfW at full alpha,
            // 2halfW at alpha 0, so halfW 1 spans x -2 to 2 with only the middle 2 solid. The fade
            // shows only while blending is on, and a bar at least as wide as it is tall falls back
            // to the plain quad.
            imr.begin(GL10.GL_TRIANGLE_STRIP);
            imr.color(color.r, color.g, color.b, 0.0f);
            imr.vertex((-halfW) - halfW, halfH - 0.0f, 0.0f);
            imr.color(color.r, color.g, color.b, 0.0f);
            imr.vertex((-halfW) - halfW, (-halfH) - 0.0f, 0.0f);
            imr.color(color.r, color.g, color.b, color.a);
            imr.vertex(-halfW, halfH, 0.0f);
            imr.color(color.r, color.g, color.b, color.a);
            imr.vertex(-halfW, (-halfH), 0.0f);
            imr.color(color.r, color.g, color.b, color.a);
            imr.vertex(halfW, halfH, 0.0f);
            imr.color(color.r, color.g, color.b, color.a);
            imr.vertex(halfW, (-halfH), 0.0f);
            imr.color(color.r, color.g, color.b, 0.0f);
            imr.vertex(halfW + halfW, halfH + 0.0f, 0.0f);
            imr.color(color.r, color.g, color.b, 0.0f);
            imr.vertex(halfW + halfW, (-halfH) + 0.0f, 0.0f);
            imr.end();
        } else {
            // Corners go around the rectangle in order, so the fan's two triangles cover it
            // exactly.
            imr.begin(GL10.GL_TRIANGLE_FAN);
            imr.color(color.r, color.g, color.b, color.a);
            imr.vertex(-halfW, -halfH, 0.0f);
            imr.color(color.r, color.g, color.b, color.a);
            imr.vertex(-halfW, halfH, 0.0f);
            imr.color(color.r, color.g, color.b, color.a);
            imr.vertex(halfW, halfH, 0.0f);
            imr.color(color.r, color.g, color.b, color.a);
            imr.vertex(halfW, -halfH, 0.0f);
            imr.end();
        }
        gl.glPopMatrix();
    }

    /**
     * A plain bar centred on the y axis at height y.
     */
    private static void drawBox(GL10 gl, ImmediateModeRenderer10 imr, float halfW, float halfH, float y, Color color) {
        drawBar(gl, imr, halfW, halfH, 0.0f, y, color, false);
    }

    /**
     * Takes coords as x, y pairs, scaling both and negating y, then rotates by angle and moves to
     * (x, y). An odd trailing value is skipped by the integer division, and a fan fills correctly
     * only when every edge is visible from the first vertex.
     */
    private static void drawPolygon(GL10 gl, ImmediateModeRenderer10 imr, float[] coords, float scale, float angle, float x, float y, Color color) {
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0.0f);
        gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
        imr.begin(GL10.GL_TRIANGLE_FAN);
        for (int i = 0; i < (coords.length / 2); i++) {
            imr.color(color.r, color.g, color.b, color.a);
            imr.vertex(coords[(i * 2)] * scale, -coords[(i * 2) + 1] * scale, 0.0f);
        }
        imr.end();
        gl.glPopMatrix();
    }

    /**
     * Moves the swing 0.1 degree and the dial 0.9 degree per unit of dt. The bounds are checked
     * after the step, so the swing can overshoot: from 10.95 with dt 1 it reaches 11.05 and only
     * then turns back. One 20 degree sweep takes about 200 units of dt, during which the dial
     * turns 180 degrees.
     */
    final void update(float dt) {
        swingAngle = (float) (swingAngle + (0.1 * dt * swayDirection));
        if (swingAngle > 11.0f) {
            swayDirection = -1.0f;
        }
        if (swingAngle < -9.0f) {
            swayDirection = 1.0f;
        }
        dialAngle = (float) (dialAngle + ((1.8d * dt) / 2.0d));
    }

    /**
     * Draws the picture at (x, y), scaled by half of scale, in three passes: opaque pieces, then
     * the faded scale and its ticks with alpha blending, then an opaque rod joining the dial and
     * the arm.
     */
    final void drawGauge(ImmediateModeRenderer10 imr, GL10 gl, float x, float y, float scale, int colorMode) {
        Color color;
        if (colorMode == 1) {
            color = this.darkColor;
        } else {
            color = this.lightColor;
        }
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0.0f);
        // A z scale of 0 flattens depth, which changes nothing here because every vertex has z 0.
        gl.glScalef(0.5f * scale, 0.5f * scale, 0.0f);

        // This call and the next share the pivot (100, 80) and the angle 90 + swingAngle, so the
        // bar and outline A move as one arm.
        drawSegment(gl, imr, 90.0f + swingAngle, 10.0f, 120.0f, 100.0f, 80.0f, 10.0f, 0, color);
        drawSegment(gl, imr, 90.0f + swingAngle, 10.0f, 120.0f, 100.0f, 80.0f, 10.0f, 1, color);
        // Two fixed bars leaning at +14 and -14 degrees, centred 40 apart on y 0.
        drawSegment(gl, imr, 14.0f, 3.5f, 100.0f, 120.0f, 0.0f, 0.0f, 0, color);
        drawSegment(gl, imr, -14.0f, 3.5f, 100.0f, 80.0f, 0.0f, 0.0f, 0, color);
        // Outline B and its boxes spin about (220, -40) by dialAngle.
        drawSegment(gl, imr, dialAngle, 6.0f, 30.0f, 220.0f, -40.0f, 0.0f, 2, color);
        // Fixed pieces under and beside the dial; this first bar is 300 wide and 8 tall.
        drawSegment(gl, imr, 0.0f, 150.0f, 4.0f, 180.0f, -100.0f, 0.0f, 0, color);
        drawSegment(gl, imr, 0.0f, 40.0f, 20.0f, 200.0f, -80.0f, 0.0f, 0, color);
        drawSegment(gl, imr, 0.0f, 30.0f, 10.0f, 200.0f, -60.0f, 0.0f, 0, color);
        drawPolygon(gl, imr, IconRenderer.bodyShapeC, 0.65f, 0.0f, 260.0f, -70.0f, color);

        // Blending is needed here because drawBar's alpha-0 strips would otherwise draw as solid
        // colour.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        drawSegment(gl, imr, 0.0f, 1.0f, 100.0f, -37.0f, 0.0f, 0.0f, 3, color);
        // Marker on the faded line at x -37 moves against the swing: y = -5 swingAngle - 5, so
        // swing -9 puts it at 40 and swing 11 at -60, both within the line's half height of 100.
        drawSegment(gl, imr, 0.0f, 4.0f, 4.0f, -37.0f, ((-swingAngle) * 5.0f) - 5.0f, 0.0f, 0, color);

        // Two faded rails at x 90 and 110, with twenty 20 by 2 ticks between them from y -100 to
        // 90 in steps of 10.
        gl.glPushMatrix();
        gl.glTranslatef(100.0f, 0.0f, 0.0f);
        drawBar(gl, imr, 1.0f, 100.0f, -10.0f, 0.0f, color, true);
        drawBar(gl, imr, 1.0f, 100.0f, 10.0f, 0.0f, color, true);
        for (int i = 0; i < 20; i++) {
            drawBox(gl, imr, 10.0f, 1.0f, (i * 10) - 100.0f, color);
        }
        gl.glPopMatrix();
        // Blending goes off before the rod, so the rod draws opaque.
        Gdx.gl.glDisable(GL10.GL_BLEND);

        // The rod's dial end lies 40 from (220, -40) at dialAngle - 90 degrees, so dialAngle 0
        // gives (220, -80).
        float dCos = (float) Math.cos((((dialAngle - 90.0f) * Math.PI) / 180.0d));
        float dSin = (float) Math.sin((((dialAngle - 90.0f) * Math.PI) / 180.0d));
        float dx = (dCos * 40.0f) + 220.0f;
        float dy = (dSin * 40.0f) + (-40.0f);
        // The arm end lies 120 from the pivot (100, 80) at swingAngle; swing 0 gives (220, 80).
        float nx = (((float) Math.cos(((swingAngle * Math.PI) / 180.0d))) * 120.0f) + 100.0f;
        float ny = (((float) Math.sin(((swingAngle * Math.PI) / 180.0d))) * 120.0f) + 80.0f;
        float diffx = nx - dx;
        float diffy = ny - dy;
        float dist = (float) Math.sqrt((diffx * diffx) + (diffy * diffy));
        // (tx, ty) is the rod's unit normal, (diffy, -diffx) / dist; for the ends above, diff is
        // (0, 160) and the normal is (1, 0). The two centres are about 169.7 apart and the radii
        // add to 160, so dist stays at least about 9.7 and is never zero.
        float tx = diffy / dist;
        float ty = (-diffx) / dist;

        // rod connecting the dial to the swinging arm, 7 units thick
        imr.begin(GL10.GL_TRIANGLE_FAN);
        // Corners go d, n, then n and d shifted 7 along the normal, so the fan traces the quad in
        // order.
        imr.color(color.r, color.g, color.b, color.a);
        imr.vertex(dx, dy, 0.0f);
        imr.color(color.r, color.g, color.b, color.a);
        imr.vertex(nx, ny, 0.0f);
        imr.color(color.r, color.g, color.b, color.a);
        imr.vertex(nx + 7.0f * tx, ny + 7.0f * ty, 0.0f);
        imr.color(color.r, color.g, color.b, color.a);
        imr.vertex(dx + 7.0f * tx, dy + 7.0f * ty, 0.0f);
        imr.end();
        gl.glPopMatrix();
    }
}
