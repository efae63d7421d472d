/*
 * Turns a list of drawn bridge links into a Box2D scene and a vehicle that drives across it.
 * startSimulation is the entry point. It lays static ground planks and level outline edges, then
 * builds each link as one or three beam bodies pinned with revolute joints to neighbouring beams
 * or to the ground. It then spawns the vehicle type chosen by the config the constructor picked,
 * hooking trailers behind it with springy distance joints. Drawables for beams, hulls and blocks
 * are appended to the shared parts list, and each beam records a Coupling in links. Collision
 * categories set through makeFixtureDef decide contacts: vehicles touch ground, static-flagged
 * beams, other vehicle bodies and blocks, while plain structural beams touch only the ground
 * planks.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;

import java.util.ArrayList;
import java.util.List;

// Positions are given in pixels; the physics world uses one unit per 10 pixels.
public final class BridgeSimulation {

    World world;
    /**
     * Shared render list; this class only appends PhysicsObjects and points each one's body field
     * at the matching Box2D body.
     */
    List<PhysicsObject> parts;

    Sprite baseSprite;
    Sprite deckSprite;
    Sprite chassisSprite;
    Sprite axleSprite;
    Sprite wheelSprite;
    Sprite altWheelSprite;
    Sprite cargoSprite;
    Sprite pieceSprite;

    /**
     * Texture window of the deck region as origin and size in U and V. buildBeam scales the U
     * extent with beam length, so the deck texture is cropped to the beam instead of stretched.
     * All four are zero when no region was given.
     */
    final float uStart;
    final float vStart;
    final float uSpan;
    final float vSpan;

    /**
     * Head vehicle; startSimulation always adds it to bogies before any trailer.
     */
    Vehicle locomotive;
    /**
     * Spawn entry for the current level: vehicle type, trailer types and the counts of the two
     * trailer chains.
     */
    TruckSpec config;
    /**
     * Left ground plank; findAnchorBody falls back to it when a link's partner is not in the list.
     */
    Body ground;
    /**
     * One Coupling per beam, appended by buildBeam with that beam's end joints and orientation
     * flag.
     */
    List<Coupling> links = new ArrayList();
    /**
     * Vehicles spawned by the last startSimulation, head first then trailers in build order;
     * cleared at the start of each run.
     */
    ArrayList<Vehicle> bogies = null;

    /**
     * Toggled on every startSimulation call; not read elsewhere in this class.
     */
    boolean flipped = false;

    BridgeSimulation(World theWorld, List<PhysicsObject> parts,
            Sprite base, Sprite deck, Sprite chassis, Sprite axle,
            Sprite wheel, Sprite altWheel, Sprite cargo, Sprite piece,
            TextureAtlas.AtlasRegion deckRegion) {
        world = theWorld;
        this.parts = parts;
        baseSprite = base;
        deckSprite = deck;
        chassisSprite = chassis;
        axleSprite = axle;
        wheelSprite = wheel;
        altWheelSprite = altWheel;
        cargoSprite = cargo;
        // levelId is 1-based: level 1 reads entry 0, and a level id of 0 or past the table end
        // throws ArrayIndexOutOfBoundsException.
        config = VehicleType.spawnTable[BridgeGame.levelId - 1];
        bogies = new ArrayList();

        pieceSprite = piece;
        if (deckRegion != null) {
            uStart = deckRegion.getU();
            vStart = deckRegion.getV();
            uSpan = deckRegion.getU2() - deckRegion.getU();
            vSpan = deckRegion.getV2() - deckRegion.getV();
        } else {
            // Without a region the deck UVs collapse to zero, so deck sprites get a zero-size
            // texture window.
            vSpan = uSpan = uStart = vStart = 0;
        }
    }

    /**
     * Builds a fixture template with little bounce and the given collision filter; Box2D lets two
     * fixtures touch only when each one's category bit is in the other's mask. Values used here:
     * ground planks 1/31, vehicles 2/23, static beams 4/2, other beams 8/1, blocks 16/19. So a
     * vehicle (mask 23 = 16+4+2+1) hits static beams but passes through category 8 beams, which
     * meet only the ground.
     */
    private static FixtureDef makeFixtureDef(float density, float friction, short category, short mask) {
        FixtureDef def = new FixtureDef();
        def.density = density;
        def.restitution = 0.05f;
        def.friction = friction;
        def.isSensor = false;
        def.filter.categoryBits = category;
        def.filter.maskBits = mask;
        def.filter.groupIndex = 0;
        return def;
    }

    /**
     * Creates one beam body between two pixel points, adds its sprite(s) and Coupling, and pins it
     * to up to two anchor bodies at nodeA and nodeB; returns the body. isStatic only changes the
     * collision filter and tint. The body is created static so it can be positioned, then switched
     * to dynamic, so every beam is simulated.
     */
    private Body buildBeam(float startX, float startY, float endX, float endY,
            Body anchorA, Vector2 nodeA, Body anchorB, Vector2 nodeB,
            boolean isStatic, int linkIndex) {
        // Beam thickness in pixels by link kind: 4 gives 7, 3 gives 14, 2 gives 30, 1 gives 5, any
        // other kind 10. Kind 2 is the deck and uses the deck sprite below.
        float thickness = linkIndex == 4 ? 7.0F : linkIndex == 3 ? 14.0F : linkIndex == 2 ? 30.0F : linkIndex == 1 ? 5.0F : 10.0F;
        Vector2 span = new Vector2(startX - endX, startY - endY);
        double angleDeg = LevelGeometry.angleBetween(span, new Vector2(1.0F, 0.0F)) / Math.PI * 180.0;
        PhysicsObject bar = new PhysicsObject(5.0F + span.len(), thickness, linkIndex != 2 ? baseSprite : deckSprite);
        if (linkIndex == 2) {
            // U range grows with length: a 240 px beam shows the whole uSpan, a 120 px beam half
            // of it; V covers vSpan/1.02.
            bar.setRegion(uStart, vStart, uStart + span.len() / 240.0F * uSpan,
                    vStart + vSpan / 1.02F);
        }
        double rotDeg;
        // The sign and offset of the rotation are chosen from which of the four directions the
        // segment runs in, since the angle above comes from the segment vector alone.
        if (startX > endX) {
            rotDeg = startY > endY ? angleDeg - 180.0 : 180.0 - angleDeg;
        } else {
            rotDeg = startY > endY ? angleDeg : -angleDeg;
        }
        // Static-flagged beams (category 4) are the ones vehicles collide with; the rest (category
        // 8) collide only with the ground planks.
        FixtureDef fixture = isStatic ? makeFixtureDef(1.0F, 0.8F, (short) 4, (short) 2)
                : makeFixtureDef(1.0F, 0.8F, (short) 8, (short) 1);
        // The physics box is 10 px shorter than the sprite (span − 5 against span + 5) and 5 px
        // thick whatever thickness is drawn.
        Body beam = createVehicleBody(world, BodyDef.BodyType.StaticBody, fixture, span.len() - 5.0F, 5.0F, false);
        bar.setColor(0.6F, 0.6F, 0.6F);
        if (isStatic) {
            bar.setColor(0.2F, 0.2F, 0.2F);
        }
        parts.add(bar);
        bar.body = beam;
        float radians = (float) Math.toRadians(rotDeg);
        Vector2 center = new Vector2();
        center.x = (startX + endX) / 2.0F;
        center.y = (startY + endY) / 2.0F;
        // Midpoint of the two ends, converted to world units; setTransform replaces the PI angle
        // createVehicleBody applied.
        center.x /= 10.0F;
        center.y /= 10.0F;
        beam.setTransform(center, radians);
        // Joints below are created after the body is placed, because their local anchors and
        // reference angles are taken from its current pose.
        beam.setType(BodyDef.BodyType.DynamicBody);
        Joint endSideJoint = null;
        Joint endJoint = null;
        Joint startSideJoint = null;
        Joint startJoint = null;
        // reversed records which beam end the anchors sit on. When both anchors exist, the second
        // block's value wins, and it is flipped again when the beam runs right to left.
        boolean reversed = false;
        if (anchorA != null) {
            // Only x is compared: node A on startX (within 0.001) puts the joint at the beam's
            // start end, otherwise at its end point.
            if (nearlyEqual(nodeA.x, startX)) {
                reversed = true;
            } else {
                reversed = false;
            }
            Vector2 end;
            if (!reversed) {
                end = new Vector2(endX, endY);
            } else {
                end = new Vector2(startX, startY);
            }
            Vector2 other = end.cpy();
            // Perpendicular to the beam, 10 px long. A deck is held by two pins 20 px apart, one
            // on each side of the node, which resists rotation about the node.
            Vector2 offset = new Vector2((float) Math.cos(radians + Math.PI / 2.0) * 10.0F, (float) Math.sin(radians + Math.PI / 2.0) * 10.0F);
            end.add(offset);
            other.sub(offset);
            if (linkIndex == 2) {
                // createRevoluteJoint scales both vectors in place, which is why freshly built
                // vectors are passed here.
                startSideJoint = createRevoluteJoint(new Vector2(nodeA.x + offset.x, nodeA.y + offset.y), end, anchorA, beam);
                startJoint = createRevoluteJoint(new Vector2(nodeA.x - offset.x, nodeA.y - offset.y), other, anchorA, beam);
            } else {
                // Other kinds hang on a single pivot at the node and can rotate freely about it.
                startJoint = createPivotJoint(nodeA, anchorA, beam);
            }
        }
        if (anchorB != null) {
            // For the far anchor the test is mirrored: node B on endX means the normal
            // orientation.
            if (nearlyEqual(nodeB.x, endX)) {
                reversed = false;
            } else {
                reversed = true;
            }
            Vector2 end;
            if (!reversed) {
                end = new Vector2(endX, endY);
            } else {
                end = new Vector2(startX, startY);
            }
            Vector2 other = end.cpy();
            Vector2 offset = new Vector2((float) Math.cos(radians + Math.PI / 2.0) * 10.0F, (float) Math.sin(radians + Math.PI / 2.0) * 10.0F);
            end.add(offset);
            other.sub(offset);
            if (linkIndex == 2) {
                endSideJoint = createRevoluteJoint(new Vector2(nodeB.x + offset.x, nodeB.y + offset.y), end, anchorB, beam);
                endJoint = createRevoluteJoint(new Vector2(nodeB.x - offset.x, nodeB.y - offset.y), other, anchorB, beam);
            } else {
                endJoint = createPivotJoint(nodeB, anchorB, beam);
            }
        }
        // Example: a beam from (100,0) to (0,0) with node B at (0,0). nodeB.x equals endX, so
        // reversed is false, and startX > endX turns it true.
        if (startX > endX) {
            reversed = !reversed;
        }
        // A deck gets a second, thinner rail sprite drawn 12 px below the body. The Coupling
        // tracks this rail piece rather than the deck bar, and the bar is tinted white.
        if (linkIndex == 2) {
            float widthMeters = span.len();
            PhysicsObject railPiece = new PhysicsObject(5.0F + widthMeters, 10.0F, deckSprite);
            railPiece.setRegion(uStart, vStart, uStart + span.len() / 240.0F * uSpan,
                    vStart + vSpan / 4.3F);
            railPiece.body = beam;
            railPiece.setOffset(0.0F, -12.0F);
            parts.add(railPiece);
            links.add(new Coupling(railPiece, startJoint, endJoint, startSideJoint, endSideJoint, reversed, linkIndex, isStatic));
            bar.setColor(1.0F, 1.0F, 1.0F);
        } else {
            links.add(new Coupling(bar, startJoint, endJoint, startSideJoint, endSideJoint, reversed, linkIndex, isStatic));
        }
        return beam;
    }

    /**
     * Pins bodyB to bodyA, with each body's anchor given as its own world point in pixels, so the
     * two can differ, as with the offset deck pins. Both vectors are scaled to world units in
     * place. The reference angle takes the current relative angle as the joint's zero.
     */
    private Joint createRevoluteJoint(Vector2 anchorLocal, Vector2 anchorWorld, Body bodyA, Body bodyB) {
        anchorLocal.x /= 10.0F;
        anchorLocal.y /= 10.0F;
        anchorWorld.x /= 10.0F;
        anchorWorld.y /= 10.0F;
        RevoluteJointDef def = new RevoluteJointDef();
        def.bodyA = bodyA;
        def.bodyB = bodyB;
        def.localAnchorA.set(bodyA.getLocalPoint(anchorLocal));
        def.localAnchorB.set(bodyB.getLocalPoint(anchorWorld));
        def.referenceAngle = bodyB.getAngle() - bodyA.getAngle();
        def.enableMotor = false;
        return world.createJoint(def);
    }

    /**
     * Exclusive tolerance: values exactly 0.001 apart count as different.
     */
    private static boolean nearlyEqual(float a, float b) {
        return a < b + 0.001 && a > b - 0.001;
    }

    /**
     * Circle of the given pixel diameter with radius = diameter / 2 / 10, so a 20 px wheel has
     * radius 1 world unit. The shape is disposed right after createFixture because Box2D copies it
     * into the fixture. def.shape still refers to it afterwards, and each later create call
     * assigns a new shape before reusing def.
     */
    private static Body createWheel(World world, float diameter, BodyDef.BodyType type, FixtureDef def) {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = type;
        Body body = world.createBody(bodyDef);
        CircleShape shape = new CircleShape();
        def.shape = shape;
        shape.setRadius(0.5F * diameter / 10.0F);
        body.createFixture(def);
        shape.dispose();
        return body;
    }

    /**
     * Box body from pixel length and height; 0.05 is half of 1/10, so halfLen and halfHeight are
     * half-extents in world units. With hasCab two fixtures are made: a cab box 0.6 as long and
     * 2/3 as tall shifted forward by 0.2·halfLen, and a bed strip full length and 1/5 as tall,
     * centered 2/3 of halfHeight down. Example 300×90 px: halfLen 15, halfHeight 4.5, cab
     * half-extents 9×3 at x = 3, bed 15×0.9 at y = −3.
     */
    private static Body createVehicleBody(World world, BodyDef.BodyType type, FixtureDef fixtureDef,
            float length, float height, boolean hasCab) {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = type;
        Body body = world.createBody(bodyDef);
        PolygonShape shape = new PolygonShape();
        float halfLen = 0.05F * length;
        float halfHeight = 0.05F * height;
        if (hasCab) {
            shape.setAsBox(0.6F * halfLen, 2.0F * halfHeight / 3.0F, new Vector2(0.2F * halfLen, 0.0F), 0.0F);
            fixtureDef.shape = shape;
            body.createFixture(fixtureDef);
            PolygonShape shape2 = new PolygonShape();
            shape2.setAsBox(halfLen, halfHeight / 5.0F, new Vector2(0.0F, halfHeight * (-2.0F) / 3.0F), 0.0F);
            fixtureDef.shape = shape2;
            body.createFixture(fixtureDef);
            shape2.dispose();
        } else {
            shape.setAsBox(halfLen, halfHeight);
            fixtureDef.shape = shape;
            body.createFixture(fixtureDef);
        }
        shape.dispose();
        // Turned by PI about its center; each caller in this class then calls setTransform with
        // its own angle, which replaces this one.
        body.setTransform(body.getWorldCenter(), (float)Math.PI);
        return body;
    }

    /**
     * The wheel's diameter is the drawable's sprite height.
     */
    private static Body createWheelFor(World world, PhysicsObject part, BodyDef.BodyType type, FixtureDef def) {
        return createWheel(world, part.sprite.getHeight(), type, def);
    }

    /**
     * Pins two bodies at one shared world point in pixels. The vector is copied first, so the
     * caller's point (often a Link's start or end) keeps its pixel values.
     */
    private Joint createPivotJoint(Vector2 anchor, Body bodyA, Body bodyB) {
        Vector2 anchor2 = anchor.cpy();
        anchor2.x /= 10.0F;
        anchor2.y /= 10.0F;
        RevoluteJointDef def = new RevoluteJointDef();
        def.bodyA = bodyA;
        def.bodyB = bodyB;
        def.localAnchorA.set(bodyA.getLocalPoint(anchor2));
        def.localAnchorB.set(bodyB.getLocalPoint(anchor2));
        def.referenceAngle = bodyB.getAngle() - bodyA.getAngle();
        def.enableMotor = false;
        return world.createJoint(def);
    }

    /**
     * Moves bodyB so its origin sits on the anchor at angle 0, then joins it to bodyA there, so
     * the wheel ends up on the motor anchor wherever it was placed before. anchor is scaled in
     * place. With the motor on, speed is in rad/s (negative turns clockwise in Box2D) and torque
     * is capped at 20000; with it off the wheel turns freely.
     */
    private Joint createMotorJoint(Body bodyA, Body bodyB, Vector2 anchor, boolean motorOn, float maxSpeed) {
        anchor.x /= 10.0F;
        anchor.y /= 10.0F;
        bodyB.setTransform(anchor, 0.0F);
        RevoluteJointDef def = new RevoluteJointDef();
        def.initialize(bodyA, bodyB, anchor);
        def.enableMotor = motorOn;
        def.maxMotorTorque = 20000.0F;
        def.motorSpeed = maxSpeed;
        def.collideConnected = false;
        return world.createJoint(def);
    }

    /**
     * Static ground plank centered at (x, y) px, width px long and 2 px thick (half-height 0.1
     * units), at angle 0; callers rotate it afterwards when needed. Category 1 with mask 31
     * collides with every category used in this class.
     */
    private Body buildStaticPlank(float x, float y, float width, Sprite sprite) {
        PolygonShape shape = new PolygonShape();
        shape.setAsBox(width / 2.0F / 10.0F, 0.1F);
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.StaticBody;
        Body body = world.createBody(bodyDef);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.filter.categoryBits = 1;
        fixtureDef.filter.maskBits = 31;
        body.createFixture(fixtureDef);
        shape.dispose();
        body.setTransform(x / 10.0F, y / 10.0F, 0.0F);
        new PhysicsObject(body, width).sprite = sprite;
        return body;
    }

    /**
     * Resolves which body a link end is pinned to, matching partner by identity. Kinds 0, 2 and 3
     * are single bodies (bodyA). Kinds 1 and 4 are split into segments: an end whose pos equals
     * the partner's end point exactly (float ==) takes the last segment, bodyB; any other point
     * takes the first, bodyA. A non-null partner absent from the list yields the ground plank, and
     * a null partner yields null. The bodies read are whatever the partner holds at call time, so
     * they belong to this run only if the partner comes earlier in the list.
     */
    private Body findAnchorBody(List<Link> links, Link partner, Vector2 pos) {
        Body result = null;
        for (int i = 0; i < links.size(); i++) {
            Link item = links.get(i);
            if (partner == item) {
                if (item.kind == 0 || item.kind == 2 || item.kind == 3) {
                    result = item.bodyA;
                } else if (item.endX == pos.x && item.endY == pos.y) {
                    result = item.bodyB;
                } else {
                    result = item.bodyA;
                }
                return result;
            }
        }
        if (partner != null) {
            result = ground;
        }
        return result;
    }

    /**
     * Builds a kind 1 or 4 link as three equal beams chained by pivots. The first is pinned to
     * previousBody at link.start, the middle to the first at their shared point, and the last to
     * the middle and to nextBody at link.end. Example: (0,0)→(300,0) gives beams 0–100, 100–200,
     * 200–300. bodyA and bodyB keep the first and last so findAnchorBody can choose an end.
     */
    private void layBridgeSegment(Link link, Body previousBody, Body nextBody) {
        Vector2 delta = new Vector2(link.endX - link.startX, link.endY - link.startY);
        float midX1 = link.startX + delta.x / 3.0F;
        float midY1 = link.startY + delta.y / 3.0F;
        link.bodyA = buildBeam(link.startX, link.startY, midX1, midY1,
            previousBody, link.start, null, null, false, link.kind);
        Body prev = link.bodyA;
        float curX = midX1;
        float curY = midY1;
        // Runs once (i = 2) for the middle third; the loop bound and the /3 divisors set the
        // segment count together.
        for (int i = 2; i < 3; i++) {
            float endX = link.startX + (float) i * delta.x / 3.0F;
            float endY = link.startY + (float) i * delta.y / 3.0F;
            prev = buildBeam(curX, curY, endX, endY, prev, new Vector2(curX, curY), null, null, false, link.kind);
            curX = endX;
            curY = endY;
        }
        link.bodyB = buildBeam(curX, curY, link.endX, link.endY, prev, new Vector2(curX, curY), nextBody,
            link.end, false, link.kind);
    }

    /**
     * Uses density 0.8, the same value the truck fixtures use.
     */
    private void setupBogie(Vehicle bogie, float cx, float cy, Sprite sprite, boolean powered, float speed) {
        setupBogieWithFriction(bogie, cx, cy, sprite, powered, speed, 0.8F);
    }

    /**
     * Builds a two-axle vehicle centered at cx, with the chassis resting on cy and both wheels on
     * motor joints with the same powered flag and speed. The float named friction is passed as the
     * fixture's density; friction itself stays at 0.6.
     */
    private void setupBogieWithFriction(Vehicle bogie, float cx, float cy, Sprite sprite,
            boolean powered, float speed, float friction) {
        // Wheel spacing in px: 120, or 200 when powered; then 60 for sprites narrower than 90 px
        // and 250 for a sprite exactly 331 px wide. Later checks win, so a powered 80 px sprite
        // gets 60.
        float track = 120.0F;
        if (powered) {
            track = 200.0F;
        }
        if (sprite.getWidth() < 90.0F) {
            track = 60.0F;
        }
        if (sprite.getWidth() == 331.0F) {
            track = 250.0F;
        }
        BodyDef.BodyType type = BodyDef.BodyType.DynamicBody;
        FixtureDef fixture = makeFixtureDef(friction, 0.6F, (short) 2, (short) 23);
        // Powered chassis boxes are 40 px shorter than sprite width / 1.1.
        int powerOffset = powered ? 40 : 0;
        bogie.chassisPart = new PhysicsObject(sprite.getWidth(), sprite.getHeight(), sprite);
        bogie.chassis = createVehicleBody(world, BodyDef.BodyType.DynamicBody, fixture,
                sprite.getWidth() / 1.1F - powerOffset, sprite.getHeight() / 1.1F, false);
        bogie.chassisPart.body = bogie.chassis;
        // The chassis center sits half a sprite height above cy, so cy is the bottom of the body
        // art.
        bogie.chassis.setTransform(cx / 10.0F, (sprite.getHeight() / 2.0F + cy) / 10.0F, 0.0F);
        parts.add(bogie.chassisPart);
        bogie.rearWheelPart = new PhysicsObject(axleSprite.getWidth(), axleSprite.getHeight(), axleSprite);
        bogie.rearWheel = createWheel(world, bogie.rearWheelPart.sprite.getHeight() * 1.2F, type, fixture);
        bogie.rearWheelPart.body = bogie.rearWheel;
        // Initial wheel spots only; createMotorJoint below moves each wheel onto its anchor at cy
        // + 6. Example: track 200 and cx −170 put the wheels at x −265 and −75 px.
        bogie.rearWheelPart.body.setTransform((cx - track / 2.0F + 5.0F) / 10.0F, (2.0F + cy) / 10.0F, 0.0F);
        bogie.frontWheelPart = new PhysicsObject(axleSprite.getWidth(), axleSprite.getHeight(), axleSprite);
        bogie.frontWheel = createWheel(world, bogie.frontWheelPart.sprite.getHeight() * 1.2F, type, fixture);
        bogie.frontWheelPart.body = bogie.frontWheel;
        bogie.frontWheelPart.body.setTransform((cx + track / 2.0F - 5.0F) / 10.0F, (2.0F + cy) / 10.0F, 0.0F);
        bogie.rearAxle = createMotorJoint(bogie.chassis, bogie.rearWheel,
                new Vector2(cx - track / 2.0F + 5.0F, 6.0F + cy), powered, speed);
        bogie.frontAxle = createMotorJoint(bogie.chassis, bogie.frontWheel,
                new Vector2(cx + track / 2.0F - 5.0F, 6.0F + cy), powered, speed);
        bogie.lastSample = new Vector2(0.0F, 0.0F);
    }

    /**
     * Spawns count separate vehicles, spacing px apart, going left from startX. Each is built
     * powered with speed −10 whatever the powered flag, which only chooses the sprite. No joint
     * connects these cars to each other or to the head, and friction becomes fixture density.
     */
    private void buildCarriages(int count, int startX, int spacing, boolean powered, float friction) {
        int cx = startX;
        for (int i = 0; i < count; i++) {
            Vehicle car = new Vehicle();
            bogies.add(car);
            // Vehicles sit 58 px below goalPoint.y plus the chassis sprite height.
            float baseY = BridgeGame.goalPoint.y - 58.0F;
            float axleY = chassisSprite.getHeight() + baseY;
            setupBogieWithFriction(car, cx, axleY, powered ? wheelSprite : altWheelSprite,
                    true, -10.0F, friction);
            cx -= spacing;
        }
    }

    /**
     * Appends count trailers behind leader, hitching each to the one before, and returns the last
     * so a second chain can hang off it. trainMode uses setupBogie; otherwise a truck trailer hull
     * with two or three unpowered axles is built inline. firstSpawn picks the sprite set and, in
     * truck mode, lets trailer 0 skip the coupler.
     */
    private Vehicle buildBogieChain(boolean trainMode, int count, int startX, Vehicle leader,
            int spacing, boolean firstSpawn) {
        int cx = startX;
        Vehicle prev = leader;
        for (int i = 0; i < count; i++) {
            Vehicle bogie = new Vehicle();
            bogies.add(bogie);
            if (trainMode) {
                float baseY = BridgeGame.goalPoint.y - 58.0F;
                setupBogie(bogie, cx, chassisSprite.getHeight() + baseY,
                        firstSpawn ? wheelSprite : altWheelSprite, false, -8.0F);
            } else {
                float axleY = BridgeGame.goalPoint.y - 58.0F + chassisSprite.getHeight();
                Sprite wheelArt = firstSpawn ? wheelSprite : altWheelSprite;
                // Every trailer except the very first one gets a coupler and a third axle.
                boolean connector = !(firstSpawn && i == 0);
                BodyDef.BodyType dynamic = BodyDef.BodyType.DynamicBody;
                FixtureDef fixture = makeFixtureDef(0.8F, 0.6F, (short) 2, (short) 23);
                bogie.chassisPart = new PhysicsObject(wheelArt.getWidth(),
                        wheelArt.getHeight(), wheelArt);
                // Hull box is 16 pixels lower than the sprite and shifted upwards.
                BodyDef hullDef = new BodyDef();
                hullDef.type = BodyDef.BodyType.DynamicBody;
                Body hull = world.createBody(hullDef);
                PolygonShape hullShape = new PolygonShape();
                hullShape.setAsBox(wheelArt.getWidth() * 0.05F, (wheelArt.getHeight() - 16.0F) * 0.05F,
                        new Vector2(0.0F, 0.8F), 0.0F);
                fixture.shape = hullShape;
                hull.createFixture(fixture);
                hullShape.dispose();
                hull.setTransform(hull.getWorldCenter(), (float) Math.PI);
                bogie.chassis = hull;
                bogie.chassisPart.body = bogie.chassis;
                bogie.chassis.setTransform(cx / 10.0F, (wheelArt.getHeight() / 2.0F + axleY) / 10.0F, 0.0F);
                parts.add(bogie.chassisPart);
                bogie.rearWheelPart = new PhysicsObject(axleSprite.getWidth(),
                        axleSprite.getHeight(), axleSprite);
                bogie.rearWheel = createWheelFor(world, bogie.rearWheelPart, dynamic, fixture);
                bogie.rearWheelPart.body = bogie.rearWheel;
                // Wheels placed at cx ± 51 px here are moved by createMotorJoint to the anchors
                // below: cx − 66, cx − 22 and, with a coupler, cx + 45. Example: cx −280 gives
                // −346, −302 and −235.
                bogie.rearWheelPart.body.setTransform((cx - 56.0F + 5.0F) / 10.0F, (8.0F + axleY) / 10.0F, 0.0F);
                bogie.frontWheelPart = new PhysicsObject(axleSprite.getWidth(),
                        axleSprite.getHeight(), axleSprite);
                bogie.frontWheel = createWheelFor(world, bogie.frontWheelPart, dynamic, fixture);
                bogie.frontWheelPart.body = bogie.frontWheel;
                bogie.frontWheelPart.body.setTransform((56.0F + cx - 5.0F) / 10.0F, (8.0F + axleY) / 10.0F, 0.0F);
                if (connector) {
                    PhysicsObject coupler = new PhysicsObject(cargoSprite.getWidth(),
                            cargoSprite.getHeight(), cargoSprite);
                    coupler.body = bogie.chassis;
                    if (config.auxType == VehicleType.TRAILER3) {
                        coupler.setOffset(55.0F, -27.0F);
                    } else {
                        coupler.setOffset(55.0F, -19.0F);
                    }
                    parts.add(coupler);
                    bogie.thirdWheelPart = new PhysicsObject(axleSprite.getWidth(),
                            axleSprite.getHeight(), axleSprite);
                    bogie.thirdWheel = createWheelFor(world, bogie.thirdWheelPart, dynamic, fixture);
                    bogie.thirdWheelPart.body = bogie.thirdWheel;
                    bogie.thirdWheelPart.body.setTransform((56.0F + cx - 10.0F) / 10.0F, (8.0F + axleY) / 10.0F, 0.0F);
                }
                // Trailer axles have the motor disabled, so the −8 speed has no effect.
                bogie.rearAxle = createMotorJoint(bogie.chassis, bogie.rearWheel,
                        new Vector2(cx - 56.0F - 10.0F, 8.0F + axleY), false, -8.0F);
                bogie.frontAxle = createMotorJoint(bogie.chassis, bogie.frontWheel,
                        new Vector2(cx - 56.0F + 34.0F, 8.0F + axleY), false, -8.0F);
                if (connector) {
                    bogie.thirdAxle = createMotorJoint(bogie.chassis, bogie.thirdWheel,
                            new Vector2(56.0F + cx - 11.0F, 8.0F + axleY), false, -8.0F);
                }
                bogie.lastSample = new Vector2(0.0F, 0.0F);
            }

            // The step is taken before hitching and only shifts where the next trailer is placed.
            cx -= spacing;
            // Hitch point: prev's local center moved half its sprite width (in world units) toward
            // +x, then turned into world coordinates. The joint's rest length is the current gap
            // between that point and the new trailer's center.
            Vector2 rightGhost = prev.chassis.getLocalCenter();
            rightGhost.x += prev.chassisPart.sprite.getWidth() / 2.0F / 10.0F;
            DistanceJointDef hitchDef = new DistanceJointDef();
            hitchDef.initialize(prev.chassis, bogie.chassis,
                    prev.chassis.getWorldPoint(rightGhost), bogie.chassis.getWorldCenter());
            hitchDef.collideConnected = false;
            // 8 Hz with damping 0.8 makes the hitch a stiff spring rather than a rigid bar.
            hitchDef.frequencyHz = 8.0F;
            hitchDef.dampingRatio = 0.8F;
            prev.hitch = world.createJoint(hitchDef);
            // The squared distance between the two hulls at build time.
            prev.hitchDistanceSquared = prev.chassis.getPosition().dst2(bogie.chassis.getPosition());
            prev = bogie;
        }
        return prev;
    }

    /**
     * Builds the scene for one run and needs the config set by the constructor. bogies is reset
     * first; world, parts and links are appended to.
     */
    final void startSimulation(List<Link> links) {
        bogies.clear();
        Gdx.app.log("startSim", "Pezzi.size()=" + links.size());
        flipped = !flipped;
        // Two 1200 px planks outside the level. The left one spans x −1200..0, 1 px above
        // goalPoint.y, and is kept as ground for anchoring; the right one spans
        // levelWidth..levelWidth + 1200.
        ground = buildStaticPlank(-600.0F, BridgeGame.goalPoint.y + 1.0F, 1200.0F, baseSprite);
        buildStaticPlank(BridgeGame.levelWidth + 600, BridgeGame.goalPoint.y, 1200.0F, baseSprite);
        // Each hint outline is closed: the modulo index joins the last vertex back to the first.
        // Each edge becomes a static plank rotated to the edge and tagged "ground".
        for (ArrayList<Vector2> outline : BridgeGame.hints) {
            for (int i = 0; i < outline.size(); i++) {
                Vector2 v1 = outline.get(i);
                Vector2 v2 = outline.get((i + 1) % outline.size());
                Vector2 deltaV = new Vector2(v1.x - v2.x, v1.y - v2.y);
                double rotDeg = LevelGeometry.relativeAngle(deltaV.x, deltaV.y) / Math.PI * 180.0;
                Vector2 centerV = new Vector2((v1.x + v2.x) / 2.0F, (v1.y + v2.y) / 2.0F);
                Body beam = buildStaticPlank(centerV.x, centerV.y, deltaV.len(), baseSprite);
                float radians = (float) Math.toRadians(rotDeg);
                centerV.x /= 10.0F;
                centerV.y /= 10.0F;
                // Replaces the unrotated pose buildStaticPlank set.
                beam.setTransform(centerV, radians);
                beam.setUserData("ground");
            }
        }
        // Links are built in list order, with anchors resolved through findAnchorBody from each
        // link's previous and next partners.
        for (int i = 0; i < links.size(); i++) {
            Link link = links.get(i);
            Body anchorBody = null;
            if (link.previous != null) {
                anchorBody = findAnchorBody(links, link.previous, link.start);
            }
            Body anchorEnd = null;
            if (link.next != null) {
                anchorEnd = findAnchorBody(links, link.next, link.end);
            }
            boolean staticLink = false;
            // A link lying flat at startPoint.y at both ends is built with the static-beam filter
            // that vehicles collide with.
            if (link.endY == BridgeGame.startPoint.y && link.startY == BridgeGame.startPoint.y) {
                staticLink = true;
            }
            // Types 0 and 3 are built from the end point to the start point; type 2 in the
            // other direction and always with ground collision filtering.
            if (link.kind == 0 || link.kind == 3) {
                link.bodyA = buildBeam(link.endX, link.endY, link.startX,
                    link.startY, anchorBody, link.start, anchorEnd, link.end, staticLink, link.kind);
            } else if (link.kind == 1 || link.kind == 4) {
                layBridgeSegment(link, anchorBody, anchorEnd);
            } else {
                link.bodyA = buildBeam(link.startX, link.startY, link.endX,
                    link.endY, anchorBody, link.start, anchorEnd, link.end, true, link.kind);
            }
        }
        // The vehicle layout comes from config.type. Each branch puts the head near x −170 px,
        // with trailers at more negative x.
        locomotive = new Vehicle();
        int trailerSpacing = 160;
        if (config.type == VehicleType.CAMION || config.type == VehicleType.CAMION2) {
            float v = BridgeGame.goalPoint.y - 58.0F;
            float axleY = v + chassisSprite.getHeight();
            BodyDef.BodyType dynamic = BodyDef.BodyType.DynamicBody;
            FixtureDef fixture = makeFixtureDef(0.8F, 0.6F, (short) 2, (short) 23);
            locomotive.chassisPart = new PhysicsObject(chassisSprite.getWidth(),
                chassisSprite.getHeight(), chassisSprite);
            locomotive.chassis = createVehicleBody(world, dynamic, fixture,
                chassisSprite.getWidth(), chassisSprite.getHeight(), true);
            locomotive.chassis.setUserData("chassis");
            locomotive.chassisPart.body = locomotive.chassis;
            // These positions are already in world units: −17, −22.4 and −11.9 match the −170 px
            // chassis and the −224 and −119 px motor anchors below.
            locomotive.chassis.setTransform(-17.0F, (chassisSprite.getHeight() / 2.0F + axleY) / 10.0F, 0.0F);
            parts.add(locomotive.chassisPart);
            locomotive.rearWheelPart = new PhysicsObject(axleSprite.getWidth(),
                axleSprite.getHeight(), axleSprite);
            locomotive.rearWheel = createWheelFor(world, locomotive.rearWheelPart, dynamic, fixture);
            parts.add(locomotive.rearWheelPart);
            locomotive.rearWheelPart.body = locomotive.rearWheel;
            locomotive.rearWheelPart.body.setTransform(-22.4F, (8.0F + axleY) / 10.0F, 0.0F);
            locomotive.frontWheelPart = new PhysicsObject(axleSprite.getWidth(),
                axleSprite.getHeight(), axleSprite);
            locomotive.frontWheel = createWheelFor(world, locomotive.frontWheelPart, dynamic, fixture);
            parts.add(locomotive.frontWheelPart);
            locomotive.frontWheelPart.body = locomotive.frontWheel;
            locomotive.frontWheelPart.body.setTransform(-11.9F, (8.0F + axleY) / 10.0F, 0.0F);
            locomotive.rearAxle = createMotorJoint(locomotive.chassis,
                locomotive.rearWheel, new Vector2(-224.0F, 8.0F + axleY), true, -8.0F);
            locomotive.frontAxle = createMotorJoint(locomotive.chassis,
                locomotive.frontWheel, new Vector2(-119.0F, 8.0F + axleY), true, -8.0F);
            locomotive.lastSample = new Vector2(0.0F, 0.0F);
            Vehicle leader = locomotive;
            bogies.add(locomotive);
            // The first trailer starts at −280 px (−287 with TRAILER3), with cars bogieTrack
            // apart. The second chain uses trailerSpacing, which becomes the alt sprite width − 10
            // for TRAILER3.
            int nextX = -280;
            int bogieTrack;
            if (config.auxType == VehicleType.TRAILER3) {
                nextX = -287;
                bogieTrack = (int) wheelSprite.getWidth() - 10;
            } else {
                bogieTrack = 160;
            }
            if (config.auxType2 == VehicleType.TRAILER3) {
                trailerSpacing = (int) altWheelSprite.getWidth() - 10;
            }
            leader = buildBogieChain(false, config.countA, nextX, leader, bogieTrack, true);
            // The second chain starts past all first-chain trailers, which were laid bogieTrack
            // apart.
            nextX = nextX - config.countA * bogieTrack;
            // Example: countA 2 with bogieTrack 160 starts the second chain at −280 − 320 = −600.
            buildBogieChain(false, config.countB, nextX, leader, trailerSpacing, false);
        } else if (config.type == VehicleType.TRAIN2 || config.type == VehicleType.TRAIN
            || config.type == VehicleType.TRAINSNOW) {
            setupBogie(locomotive, -170.0F, chassisSprite.getHeight() + (BridgeGame.goalPoint.y - 58.0F),
                    chassisSprite, true, -18.0F);
            int extraTrack = 0;
            int bogieTrack = 0;
            int cargoTrack = 0;
            // extraTrack is the gap behind the locomotive, bogieTrack the step between first-chain
            // cars and cargoTrack the step between second-chain cars, each taken from a sprite
            // width.
            if (config.auxType == VehicleType.CARGO) {
                extraTrack = (int) chassisSprite.getWidth() - 40;
                bogieTrack = (int) wheelSprite.getWidth() - 18;
                cargoTrack = (int) altWheelSprite.getWidth();
            } else if (config.auxType == VehicleType.CARGO6) {
                extraTrack = (int) chassisSprite.getWidth() - 60;
                bogieTrack = (int) wheelSprite.getWidth() - 5;
                cargoTrack = (int) altWheelSprite.getWidth();
            } else if (config.auxType == VehicleType.TRAINP) {
                extraTrack = (int) chassisSprite.getWidth() + 15;
                bogieTrack = (int) wheelSprite.getWidth() - 5;
                cargoTrack = (int) altWheelSprite.getWidth();
            } else {
                extraTrack = (int) chassisSprite.getWidth() - 55;
                bogieTrack = (int) wheelSprite.getWidth();
                cargoTrack = (int) altWheelSprite.getWidth() + 10;
            }
            Vehicle leader = locomotive;
            bogies.add(locomotive);
            // Example: a 300 px chassis in the default case gives extraTrack 245, so the first car
            // sits at −415 px.
            int nextX = -170 - extraTrack;
            leader = buildBogieChain(true, config.countA, nextX, leader, bogieTrack, true);
            nextX = nextX - config.countA * bogieTrack;
            if (config.auxType2 == VehicleType.CARGO4) {
                nextX -= 37;
            }
            // For CARGO4 the second chain starts 37 px further left.
            buildBogieChain(true, config.countB, nextX, leader, cargoTrack, false);
        } else if (config.type.isArmored()) {
            // The value from config.type.getLength() fills the friction argument, which
            // setupBogieWithFriction uses as density.
            setupBogieWithFriction(locomotive, -170.0F, BridgeGame.goalPoint.y - 58.0F + chassisSprite.getHeight(),
                chassisSprite, true, -10.0F, config.type.getLength());
            bogies.add(locomotive);
            int nextX = -170 - ((int) chassisSprite.getWidth() + 30);
            buildCarriages(config.countA, nextX, (int) wheelSprite.getWidth() + 50, true, config.auxType.getLength());
            // The second group starts past the first group plus an extra 50 px. Example: countA 2
            // and a 100 px wheel sprite give a 150 px step, so nextX drops by 350.
            nextX -= config.countA * ((int) wheelSprite.getWidth() + 50) + 50;
            buildCarriages(config.countB, nextX, (int) altWheelSprite.getWidth() + 100, false, config.auxType2.getLength());
        } else {
            // Fallback: a single powered vehicle with no trailers, its base at goalPoint.y − 28
            // and speed −14.
            setupBogie(locomotive, -170.0F, BridgeGame.goalPoint.y - 28.0F + chassisSprite.getHeight(), chassisSprite, true, -14.0F);
            bogies.add(locomotive);
        }
        // Loose blocks for specific levels, at pixel coordinates.
        if (BridgeGame.levelId == 12) {
            addBlock(110.0F, 290.0F);
            addBlock(80.0F, 290.0F);
            addBlock(1100.0F, 290.0F);
            addBlock(1120.0F, 290.0F);
            addBlock(1140.0F, 290.0F);
        }
        if (BridgeGame.levelId == 22) {
            addBlock(110.0F, 257.0F);
            addBlock(80.0F, 257.0F);
            addBlock(2047.0F, 261.0F);
        }
        if (BridgeGame.levelId == 31) {
            addBlock(250.0F, 214.0F);
            addBlock(220.0F, 224.0F);
            addBlock(190.0F, 224.0F);
        }
    }

    /**
     * Dynamic box the size of pieceSprite at (x, y) px. Category 16 with mask 19 lets it hit
     * ground planks, vehicles and other blocks but not beams.
     */
    private void addBlock(float x, float y) {
        BodyDef.BodyType type = BodyDef.BodyType.DynamicBody;
        FixtureDef fixture = makeFixtureDef(0.8F, 0.6F, (short) 16, (short) 19);
        PhysicsObject wheel = new PhysicsObject(pieceSprite.getWidth(),
                pieceSprite.getHeight(), pieceSprite);
        // This wheel body gets no sprite or transform, so it is left inactive at the origin; only
        // the box body is shown, placed and simulated.
        createWheelFor(world, wheel, type, fixture).setActive(false);
        Body block = createVehicleBody(world, type, fixture, pieceSprite.getWidth(),
                pieceSprite.getHeight(), false);
        parts.add(wheel);
        wheel.body = block;
        wheel.body.setTransform(x / 10.0F, y / 10.0F, 0.0F);
    }
}
