/*
 * Holds one particle whose spawn point depends on a style code, with a random offset, speed, phase
 * and scale fixed in the constructor.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

final class Particle {
    float startY;
    final int lifetime = 25;
    TextureRegion region;
    Vector2 position;
    Vector2 velocity;
    float scale, phase, startX;

    Particle(int style, TextureRegion region) {
        // Styles other than 3, 11, 21 and 23 keep this default spawn point.
        startX = 1420f; startY = 160f;
        if (style == 3)  { startX = 155f; startY = 386f; }
        if (style == 11) { startX = 654f; startY = 117f; }
        if (style == 21) { startX = 1025f; startY = 160f; }
        if (style == 23) { startX = 314f; startY = 46f; }

        position = new Vector2(startX + (float)Math.random() * 25f - 12f, startY - 6f);
        // Speed ranges from 1.6 to under 1.85 along x and from 0.3 to under 0.55 along y.
        velocity = new Vector2((float)(1.6 + Math.random() / 4), (float)(0.3 + Math.random() / 4));
        this.region = region;
        phase = (float)Math.random();
        scale = (float)Math.random() * 0.7f + 0.5f;
    }
}
