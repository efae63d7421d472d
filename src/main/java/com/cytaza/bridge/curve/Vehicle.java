package com.cytaza.bridge.curve;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Joint;

/**
 * A Box2D vehicle or car: its chassis, rear, front and optional third wheel with their drawable
 * parts, the axle joints holding them and the hitch to the car behind.
 */
final class Vehicle {
    Body chassis;
    Body rearWheel;
    Body frontWheel;
    Body thirdWheel;
    PhysicsObject chassisPart;
    PhysicsObject rearWheelPart;
    PhysicsObject frontWheelPart;
    PhysicsObject thirdWheelPart;
    Joint hitch;
    Joint rearAxle;
    Joint frontAxle;
    Joint thirdAxle;
    float hitchDistanceSquared;
    Vector2 lastSample;

    /**
     * Seconds since lastSample was taken for the stuck check; it starts past the 4 s interval.
     */
    float stuckTimer = 10.0f;
}
