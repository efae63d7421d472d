/*
 * Bundles one drawable part with four Box2D joints and its connected, slot and locked state; the
 * constructor assigns joint1 to joint4 to front, rear, left and right in that order.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.physics.box2d.Joint;

final class Coupling {
    PhysicsObject part;
    boolean connected;
    int slot;
    boolean locked;
    Joint frontJoint;
    Joint rearJoint;
    Joint leftJoint;
    Joint rightJoint;

    Coupling(PhysicsObject part, Joint joint1, Joint joint2, Joint joint3, Joint joint4, boolean state, int slot, boolean locked) {
        this.frontJoint = joint1;
        this.rearJoint = joint2;
        this.leftJoint = joint3;
        this.rightJoint = joint4;
        this.part = part;
        this.connected = state;
        this.slot = slot;
        this.locked = locked;
    }
}
