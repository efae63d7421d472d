package com.cytaza.bridge.curve;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.physics.box2d.Body;

/**
 * Links a Box2D body or a sprite to the values it is drawn with: size, offset, an RGB colour and
 * its own texture region.
 */
final class PhysicsObject {
    float red;
    float green;
    float blue;
    float offsetX;
    float offsetY;
    Body body;
    float width;
    float height;
    Sprite sprite;
    float u;
    float v;
    float u2;
    float v2;

    /**
     * Body-backed form; height always starts at 2 and the sprite stays null.
     */
    PhysicsObject(Body body, float width) {
        this.body = body;
        this.width = width;
        this.height = 2.0f;
        this.blue = 1.0f;
        this.green = 1.0f;
        this.red = 1.0f;
        this.offsetY = 0.0f;
        this.offsetX = 0.0f;
    }

    /**
     * Sprite-only form; body stays null.
     */
    PhysicsObject(float width, float height, Sprite sprite) {
        this.sprite = sprite;
        this.width = width;
        this.height = height;
        this.blue = 1.0f;
        this.green = 1.0f;
        this.red = 1.0f;
        this.offsetY = 0.0f;
        this.offsetX = 0.0f;
    }

    final void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    final void setColor(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * The region defaults to all zeros until this is called.
     */
    final void setRegion(float u, float v, float u2, float v2) {
        this.u = u;
        this.v = v;
        this.u2 = u2;
        this.v2 = v2;
    }
}
