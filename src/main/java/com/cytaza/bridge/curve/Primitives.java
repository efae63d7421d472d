/*
 * Static helpers that each draw one filled quad at alpha 0.7 with the immediate-mode renderer,
 * between glPushMatrix and glPopMatrix, so the rotations and translations they apply do not carry
 * over to the caller.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer10;

public final class Primitives {
	
    /**
     * Rotates by angle, moves 75 units out along the rotated x axis, then turns by secondAngle
     * about that point. The quad is 2 wide and 15 tall, and scale slides it along its own y: scale
     * 0 centres it on the pivot (y -7.5 to 7.5), and scale 1 puts its lower edge there (y 0 to
     * 15).
     */
    public static void drawBar(GL10 gl, ImmediateModeRenderer10 renderer, float angle, float secondAngle, float scale, Color color) {
        gl.glPushMatrix();
        gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
        gl.glTranslatef(75.0f, 0.0f, 0.0f);
        gl.glRotatef(secondAngle, 0.0f, 0.0f, 1.0f);
        // As a triangle fan, the four vertices, taken in order, make one filled quad. Every vertex
        // needs its own color call.
        renderer.begin(GL10.GL_TRIANGLE_FAN);
        renderer.color(color.r, color.g, color.b, 0.7f);
        renderer.vertex(-1.0f, -7.5f + 7.5f * scale, 0.0f);
        renderer.color(color.r, color.g, color.b, 0.7f);
        renderer.vertex(-1.0f, 7.5f * scale + 7.5f, 0.0f);
        renderer.color(color.r, color.g, color.b, 0.7f);
        renderer.vertex(1.0f, 7.5f * scale + 7.5f, 0.0f);
        renderer.color(color.r, color.g, color.b, 0.7f);
        renderer.vertex(1.0f, -7.5f + 7.5f * scale, 0.0f);
        renderer.end();
        gl.glPopMatrix();
    }

    /**
     * The i-th spoke is turned by (7.2 * i + 4) * rotation degrees, pushed out by length / 2, and
     * is length / 15 tall. Without drawAll the middle third is skipped: for count 9 the limits are
     * 3 and 6, so only i = 4 and 5 are left out.
     */
    public static void drawSpokes(GL10 gl, ImmediateModeRenderer10 renderer, float count, float rotation, float length, Color color, boolean drawAll) {
        float halfHeight = length / 30.0f;
        for (int i = 0; i < count; i++) {
            if (drawAll || !(i > count / 3.0f) || !(i < 2.0f * count / 3.0f)) {
                gl.glPushMatrix();
                gl.glRotatef((7.2f * i + 4.0f) * rotation, 0.0f, 0.0f, 1.0f);
                gl.glTranslatef(length / 2.0f, 0.0f, 0.0f);
                renderer.begin(GL10.GL_TRIANGLE_FAN);
                renderer.color(color.r, color.g, color.b, 0.7f);
                renderer.vertex(-1.0f, -halfHeight, 0.0f);
                renderer.color(color.r, color.g, color.b, 0.7f);
                renderer.vertex(-1.0f, halfHeight, 0.0f);
                renderer.color(color.r, color.g, color.b, 0.7f);
                renderer.vertex(1.0f, halfHeight, 0.0f);
                // The fourth corner is light gray instead of color, so each spoke shades toward
                // that corner.
                renderer.color(0.8f, 0.8f, 0.8f, 0.7f);
                renderer.vertex(1.0f, -halfHeight, 0.0f);
                renderer.end();
                gl.glPopMatrix();
            }
        }
    }

    /**
     * length is a half-length: the quad runs from position - length to position + length and is 3
     * tall, so length 10 gives a 20-unit beam.
     */
    public static void drawBeam(GL10 gl, ImmediateModeRenderer10 renderer, float angle, float length, float position, Color color) {
        gl.glPushMatrix();
        gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
        gl.glTranslatef(1.5f, 0.0f, 0.0f);
        renderer.begin(GL10.GL_TRIANGLE_FAN);
        renderer.color(color.r, color.g, color.b, 0.7f);
        renderer.vertex(-length + position, -1.5f, 0.0f);
        renderer.color(color.r, color.g, color.b, 0.7f);
        renderer.vertex(-length + position, 1.5f, 0.0f);
        renderer.color(color.r, color.g, color.b, 0.7f);
        renderer.vertex(length + position, 1.5f, 0.0f);
        renderer.color(color.r, color.g, color.b, 0.7f);
        renderer.vertex(length + position, -1.5f, 0.0f);
        renderer.end();
        gl.glPopMatrix();
    }
}
