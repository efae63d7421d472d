package com.cytaza.bridge.curve;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.physics.box2d.Body;

/**
 * Links a Box2D body or a sprite to draw transform values: position, offset, three scale axes and
 * an RGBA tint.
 */
final class PhysicsObject {
    float scaleX;
    float scaleY;
    float scaleZ;
    float offsetX;
    float offsetY;
    Body body;
    float posX;
    float posY;
    Sprite sprite;
    float tintRed;
    float tintGreen;
    float tintBlue;
    float tintAlpha;

    /**
     * Body-backed form; y always starts at 2 and the sprite stays null.
     */
    PhysicsObject(Body body, float x) {
        this.body = body;
        this.posX = x;
        this.posY = 2.0f;
        this.scaleZ = 1.0f;
        this.scaleY = 1.0f;
        this.scaleX = 1.0f;
        this.offsetY = 0.0f;
        this.offsetX = 0.0f;
    }

    /**
     * Sprite-only form; body stays null.
     */
    PhysicsObject(float x, float y, Sprite sprite) {
        this.sprite = sprite;
        this.posX = x;
        this.posY = y;
        this.scaleZ = 1.0f;
        this.scaleY = 1.0f;
        this.scaleX = 1.0f;
        this.offsetY = 0.0f;
        this.offsetX = 0.0f;
    }

    final void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    final void setScale(float xs, float ys, float zs) {
        this.scaleX = xs;
        this.scaleY = ys;
        this.scaleZ = zs;
    }

    /**
     * Tint defaults to all zeros until this is called.
     */
    final void setTint(float r, float g, float b, float a) {
        this.tintRed = r;
        this.tintGreen = g;
        this.tintBlue = b;
        this.tintAlpha = a;
    }
}
