package com.cytaza.bridge.curve;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

/**
 * A node in a doubly linked chain of physics pieces. It holds material parameters plus links to
 * its neighbours. The constructor sets only sizes, material values, neighbours and index.
 */
public final class Link {

    Body bodyA;
    Body bodyB;
    Shape shapeA;
    Shape shapeB;
    Shape shapeC;
    Vector2 position;
    Vector2 offset;
    float width;
    float height;
    float density;
    float friction;
    float restitution;
    float damping;
    Link previous;
    Link next;
    int index;
    int categoryA;
    int categoryB;
    int categoryC;

    Link(float w, float h, float d, float f, float r, float s, Link p, Link n, int i) {
        width = w;
        height = h;
        density = d;
        friction = f;
        restitution = r;
        damping = s;
        previous = p;
        next = n;
        index = i;
    }
}
