package com.cytaza.bridge.curve;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

/**
 * A beam of the bridge in a doubly linked chain of beams: its end points, length and angle, its
 * kind, the shapes it is drawn with, its neighbours at the start and end, and the bodies it
 * becomes in the simulation. The constructor sets only the points, length, angle, neighbours and
 * kind.
 */
public final class Link {

    Body bodyA;
    Body bodyB;
    Shape beamShape;
    Shape startMarker;
    Shape endMarker;
    Vector2 start;
    Vector2 end;
    float endX;
    float endY;
    float startX;
    float startY;
    float length;
    float angle;
    Link previous;
    Link next;
    int kind;
    int categoryA;
    int previousSlot;
    int nextSlot;

    Link(float endX, float endY, float startX, float startY, float length, float angle, Link previous, Link next, int kind) {
        this.endX = endX;
        this.endY = endY;
        this.startX = startX;
        this.startY = startY;
        this.length = length;
        this.angle = angle;
        this.previous = previous;
        this.next = next;
        this.kind = kind;
    }
}
