package com.cytaza.bridge.curve;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Joint;

/**
 * A Box2D vehicle: two wheels, cargo and cab bodies with their drawable parts and the joints
 * holding them.
 */
final class Vehicle {
    Body frontWheel;
    Body rearWheel;
    Body cargoBody;
    Body cabBody;
    PhysicsObject frontPart;
    PhysicsObject rearPart;
    PhysicsObject cargoPart;
    PhysicsObject cabPart;
    Joint hitch;
    Joint jointA;
    Joint jointB;
    Joint jointC;
    float speed;
    Vector2 position;

    /**
     * Speed cap, 10 unless changed elsewhere.
     */
    float maxSpeed = 10.0f;
}
