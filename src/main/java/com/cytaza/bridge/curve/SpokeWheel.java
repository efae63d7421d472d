package com.cytaza.bridge.curve;

import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer10;

/**
 * Draws the turning spoked wheels of the scenery: a rim and eight spokes around a hub. angle
 * advances while the level runs, scale sets its speed.
 */
final class SpokeWheel {
    float angle = 0.0f;
    float scale = 1.0f;

    /** Draws one wheel at (x, y), sized by size, turned by phase degrees more than the others. */
    final void drawSpokes(ImmediateModeRenderer10 imr, GL10 gl, float x, float y, float size, float phase) {
        // Push and pop keep this wheel's translate, scale and rotate out of later draws.
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0.0f);
        // The rim is drawn at radius 200 before scaling, so a size of 0.5 gives a radius of 100.
        gl.glScalef(size, size, 1.0f);
        gl.glRotatef(angle + phase, 0.0f, 0.0f, 1.0f);
        imr.begin(GL10.GL_LINES);
        for (int i = 0; i < 8; i++) {
            // Steps of pi/4 give eight spokes 45 degrees apart; the last b is 2*pi, which closes
            // the rim.
            double a = i * Math.PI / 4;
            double b = (i + 1) * Math.PI / 4;
            // spoke from the hub to the rim, then the rim to the next spoke
            imr.color(0.3f, 0.3f, 0.35f, 1.0f);
            imr.vertex(0.0f, 0.0f, 0.0f);
            imr.color(0.3f, 0.3f, 0.35f, 1.0f);
            imr.vertex((float) Math.cos(a) * 200.0f, (float) Math.sin(a) * 200.0f, 0.0f);
            imr.color(0.3f, 0.3f, 0.35f, 1.0f);
            // GL_LINES takes vertices in pairs and shares none, so the rim's start point is sent
            // again.
            imr.vertex((float) Math.cos(a) * 200.0f, (float) Math.sin(a) * 200.0f, 0.0f);
            imr.color(0.3f, 0.3f, 0.35f, 1.0f);
            imr.vertex((float) Math.cos(b) * 200.0f, (float) Math.sin(b) * 200.0f, 0.0f);
        }
        imr.end();
        gl.glPopMatrix();
    }
}
