package com.cytaza.bridge.curve;

import com.badlogic.gdx.graphics.g2d.Sprite;

/**
 * A drawn part of the bridge: a rectangle of the given length and width at (x, y), turned by
 * angle degrees around that corner. The sprite is the shared tile it is drawn with.
 */
final class Shape {
    float x;
    float y;
    float length;
    float width;
    float angle;
    Sprite sprite;

    /**
     * angle is not taken here, so a new shape starts unturned at 0 degrees.
     */
    Shape(float x, float y, float length, float width, Sprite sprite) {
        this.x = x;
        this.y = y;
        this.length = length;
        this.width = width;
        this.sprite = sprite;
    }
}
