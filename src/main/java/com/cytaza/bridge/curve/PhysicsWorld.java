/*
 * Sets up a Box2D world with a downward gravity of 5 and sleeping allowed, empty lists for bodies
 * and drawable parts, a 720 by 480 view size and a static ground body created during construction.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;

import java.util.ArrayList;

public final class PhysicsWorld {
    /**
     * Collision category constants; wheelCategory and trackCategory share 1, and trainMask shares
     * 2 with bodyCategory.
     */
    final short wheelCategory;
    final short bodyCategory;
    final short trackCategory;
    final short trainMask;
    final short cargoCategory;
    final short trailerCategory;
    Body ground;
    ArrayList<Body> bodies;
    ArrayList<PhysicsObject> vehicles;
    float viewWidth;
    float viewHeight;
    World world;

    PhysicsWorld() {
        wheelCategory = 1;
        bodyCategory = 2;
        trackCategory = 1;
        trainMask = 2;
        cargoCategory = 3;
        trailerCategory = 4;
        bodies = new ArrayList<>();
        vehicles = new ArrayList<>();
        viewWidth = 720.0f;
        viewHeight = 480.0f;
        world = new World(new Vector2(0.0f, -5.0f), true);
        createGround();
    }

    final void createGround() {
        PolygonShape groundBox = new PolygonShape();
        groundBox.setAsBox(72.0f, -48.0f);
        BodyDef groundDef = new BodyDef();
        groundDef.type = BodyDef.BodyType.StaticBody;
        groundDef.position.x = 0.0f;
        groundDef.position.y = 0.0f;
        ground = this.world.createBody(groundDef);

        FixtureDef groundFixDef = new FixtureDef();
        groundFixDef.shape = groundBox;
        groundFixDef.filter.groupIndex = 0;
        ground.createFixture(groundFixDef);
        // The shape can be disposed once the fixture exists, since Box2D copies it into the
        // fixture; groupIndex 0 leaves collisions to category and mask.
        groundBox.dispose();
    }

}
