/*
 * Draws a summary screen for the current level's vehicle spec, which the constructor picks from
 * VehicleType.spawnTable. The constructor also builds the shaded background grid mesh once. Each
 * render call enables blending and draws the grid and the translucent frames with the
 * immediate-mode renderer. Then, inside one SpriteBatch pass, it draws the budget icons, the
 * counts, the vehicle sprites and an estimated weight. The quad helpers push and pop the GL
 * matrix, but render leaves the shared font with a changed color and scale.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer10;
import com.cytaza.bridge.beta.R;

/**
 * Draws the vehicle summary screen: a shaded grid, boxes and icons for the budgets, and a total
 * weight readout for the spec picked by BridgeGame.levelId.
 */
public final class VehicleRenderer {

    /**
     * The spec is read once in the constructor, so a later change to BridgeGame.levelId does not
     * affect an existing renderer.
     */
    TruckSpec truck;
    Sprite vehicleSprite;
    Sprite trailerSprite;
    Sprite trailer2Sprite;
    BitmapFont font;
    BridgeGame.GameHost host;
    ImmediateModeRenderer10 renderer;
    /**
     * Stays null until buildGrid finishes, and drawBackground skips the mesh while it is null.
     */
    Mesh grid = null;
    Sprite girderIcon;
    Sprite girder2Icon;
    Sprite ropeIcon;
    Sprite rope2Icon;
    Sprite prefabIcon;

    VehicleRenderer(ImmediateModeRenderer10 renderer, BridgeGame.GameHost host, BitmapFont font, Sprite girderIcon, Sprite girder2Icon, Sprite ropeIcon, Sprite rope2Icon, Sprite prefabIcon) {
        this.host = host;
        this.renderer = renderer;
        this.font = font;
        // BridgeGame.levelId is used 1-based here, so values start at 1 and index spawnTable[levelId-1].
        this.truck = VehicleType.spawnTable[BridgeGame.levelId - 1];
        this.girderIcon = girderIcon;
        this.girder2Icon = girder2Icon;
        this.ropeIcon = ropeIcon;
        this.rope2Icon = rope2Icon;
        this.prefabIcon = prefabIcon;
        buildGrid();
    }

    /**
     * Lays out 25 by 25 vertices of three floats each (x, y, packed color), so 625 * 3 = 1875
     * floats. Columns are 28.8 apart from x 14.4 and rows are 18.6 apart from y 16.8. The grid
     * therefore spans x 14.4 to 705.6 and y 16.8 to 463.2.
     */
    private void buildGrid() {
        float x = 14.399994f;
        float y = 16.800003f;
        float[] vertices = new float[1875];
        int index = 0;
        for (int row = 0; row < 25; row++) {
            for (int col = 0; col < 25; col++) {
                float gx = 28.800001f * col + x;
                float gy = 18.6f * row + y;
                vertices[index + 0] = gx;
                vertices[index + 1] = gy;
                float distX = gx - 360.0f;
                float distY = gy - -70.0f;
                // brightness bands that rise and fall with the distance from a point below the screen
                float distance = (float) Math.sqrt(distX * distX + distY * distY) / 200.0f;
                // Folds the scaled distance into a zigzag: it rises over 0 to 1, falls over 1 to
                // 2, rises over 2 to 3 and falls beyond 3. The vertex at (360, 16.8) is 86.8 away,
                // which gives 0.434 and a gray of 0.56. The far corner (14.4, 463.2) gives about
                // 3.18, which folds to 0.82.
                if (distance > 3.0f) {
                    distance = 1.0f - (distance - 3.0f);
                } else if (distance > 2.0f) {
                    distance -= 2.0f;
                } else if (distance > 1.0f) {
                    distance = 1.0f - (distance - 1.0f);
                }
                float color = distance * 0.6f + 0.3f;
                vertices[index + 2] = Color.toFloatBits(color, color, color, 0.45f);
                index += 3;
            }
        }
        // Position and a color packed into 4 bytes. 1248 indices is 24
        // rows times 52, which is enough for one joined strip.
        grid = new Mesh(true, 625, 1248, new VertexAttribute(Usage.Position, 2, "a_position"), new VertexAttribute(Usage.ColorPacked, 4, "a_color"));
        grid.setVertices(vertices);
        short[] indices = new short[1248];
        // The strip between row and row + 1 takes 52 slots starting at row * 52. The first 50
        // alternate a vertex with the one 25 above it, so row 0 holds 0, 25, 1, 26 and so on up to
        // 24, 49.
        for (short row = 0; row < 24; row++) {
            int rowIndex = row * 2;
            for (short col = 0; col < 25; col++) {
                indices[row * 25 * 2 + rowIndex + col * 2] = (short) (row * 25 + col);
                indices[row * 25 * 2 + rowIndex + col * 2 + 1] = (short) (row * 25 + col + 25);
            }
            // These two repeated indices, the strip's last vertex and then the next row's first,
            // make zero-area triangles that join the strips into one. The test holds for every
            // row, so the last strip also gets a pair, which fills slots 1246 and 1247.
            if (row < 24) {
                indices[(row + 1) * 25 * 2 + rowIndex] = (short) (row * 25 + 24 + 25);
                indices[(row + 1) * 25 * 2 + rowIndex + 1] = (short) ((row + 1) * 25);
            }
        }
        grid.setIndices(indices);
    }

    /**
     * Draws a dark bar 70 wide and 4 tall centred on (350, y). It then draws two thin bars, 3.5
     * wide and 20 long, pivoting at (385, y), and two more pivoting at (315, y). In each pair the
     * bars are tilted by opposite second angles.
     */
    private void drawWheelRow(GL10 gl, float y) {
        gl.glPushMatrix();
        gl.glTranslatef(348.0f, y, 0.0f);
        drawTrackMark(gl, renderer, 0.0f, 0.0f, 35.0f, 2.0f, 0.0f);
        // glLoadIdentity replaces the whole modelview matrix, not just this method's translation,
        // so the marks that follow land at absolute screen coordinates whatever transform the
        // caller had. The pop at the end still restores the caller's matrix.
        gl.glLoadIdentity();
        gl.glTranslatef(385.0f, y - 10.0f, 0.0f);
        drawTrackMark(gl, renderer, 90.0f, 30.0f, 1.75f, 10.0f, 1.0f);
        drawTrackMark(gl, renderer, 90.0f, -30.0f, 1.75f, 10.0f, 1.0f);
        gl.glLoadIdentity();
        gl.glTranslatef(315.0f, y - 10.0f, 0.0f);
        drawTrackMark(gl, renderer, 90.0f, 150.0f, 1.75f, 10.0f, 1.0f);
        drawTrackMark(gl, renderer, 90.0f, -150.0f, 1.75f, 10.0f, 1.0f);
        gl.glPopMatrix();
    }

    /**
     * Takes the full width and height and the centre point. drawBackground uses 2-unit-thick ones
     * as the grid's border lines.
     */
    private void drawShadowQuad(GL10 gl, float w, float h, float x, float y) {
        float halfWidth = w / 2.0f;
        float halfHeight = h / 2.0f;
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0.0f);
        // As a triangle strip, the vertices go bottom-left, bottom-right, top-left, top-right.
        // Alpha rises from 0.1 at the bottom to 0.6 at the top.
        renderer.begin(GL10.GL_TRIANGLE_STRIP);
        renderer.color(0.1f, 0.1f, 0.1f, 0.1f);
        renderer.vertex(-halfWidth, -halfHeight, 0.0f);
        renderer.color(0.1f, 0.1f, 0.1f, 0.1f);
        renderer.vertex(halfWidth, -halfHeight, 0.0f);
        renderer.color(0.1f, 0.1f, 0.1f, 0.6f);
        renderer.vertex(-halfWidth, halfHeight, 0.0f);
        renderer.color(0.1f, 0.1f, 0.1f, 0.6f);
        renderer.vertex(halfWidth, halfHeight, 0.0f);
        renderer.end();
        gl.glPopMatrix();
    }

    private void drawLoadBar(GL10 gl, float halfWidth, float halfHeight, float x, float y, float r) {
        // Unlike drawShadowQuad, this takes half-extents, so the quad is 2 * halfWidth by
        // 2 * halfHeight.
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0.0f);
        renderer.begin(GL10.GL_TRIANGLE_STRIP);
        // r is used only as the alpha of all four corners, and the color itself is fixed.
        renderer.color(0.4f, 0.4f, 0.1f, r);
        renderer.vertex(-halfWidth, -halfHeight, 0.0f);
        renderer.color(0.4f, 0.4f, 0.1f, r);
        renderer.vertex(halfWidth, -halfHeight, 0.0f);
        renderer.color(0.4f, 0.4f, 0.1f, r);
        renderer.vertex(-halfWidth, halfHeight, 0.0f);
        renderer.color(0.4f, 0.4f, 0.1f, r);
        renderer.vertex(halfWidth, halfHeight, 0.0f);
        renderer.end();
        gl.glPopMatrix();
    }

    /**
     * Draws a quad centred on (x, y), 2 * width by 2 * height, whose alpha fades across x. Side 0
     * gives alpha 0 on the left and 0.8 on the right, and side 1 the reverse. warning picks gray
     * (0.15, 0.15, 0.15) instead of (0.96, 0.96, 0.74).
     */
    private void drawGradientBar(GL10 gl, float x, float y, float width, float height, int side, boolean warning) {
        float r = 0.96f;
        float b = 0.15f;
        float g;
        if (warning) {
            g = 0.15f;
            r = 0.15f;
        } else {
            b = 0.74f;
            g = 0.96f;
        }
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0.0f);
        renderer.begin(GL10.GL_TRIANGLE_STRIP);
        renderer.color(r, g, b, side * 0.8f);
        renderer.vertex(-width, -height, 0.0f);
        renderer.color(r, g, b, (1 - side) * 0.8f);
        renderer.vertex(width, -height, 0.0f);
        renderer.color(r, g, b, side * 0.8f);
        renderer.vertex(-width, height, 0.0f);
        renderer.color(r, g, b, (1 - side) * 0.8f);
        renderer.vertex(width, height, 0.0f);
        renderer.end();
        gl.glPopMatrix();
    }

    /**
     * Fills the box from (x, y) to (x + 2 * width, y + 2 * height), then adds a 3.2-thick gray
     * edge that fades from 0.8 inside to 0 outside. For (219, 339, 32, 32) the box spans x 219 to
     * 283 and y 339 to 403. When full is set, the fill uses alpha 0.1 instead of 0.2.
     */
    private void drawCrate(GL10 gl, float x, float y, float width, float height, boolean full) {
        gl.glPushMatrix();
        if (full) {
            drawLoadBar(gl, width, height, x + width, y + height, 0.1f);
        } else {
            drawLoadBar(gl, width, height, x + width, y + height, 0.2f);
        }
        // After this shift, bars drawn at y - height, y + height, x - width and x + width land
        // exactly on the box's four edges.
        gl.glTranslatef(width, height, 0.0f);
        drawSlantBar(gl, x, y - height, width, 1.6f, 0, true);
        drawSlantBar(gl, x, y + height, width, 1.6f, 1, true);
        drawGradientBar(gl, x - width, y, 1.6f, height, 0, true);
        drawGradientBar(gl, x + width, y, 1.6f, height, 1, true);
        gl.glPopMatrix();
    }

    /**
     * Draws six strip vertices 2 * width wide, centred on x 360, between y and y + 2 * height.
     * Side 1 mirrors the side-0 shape about y + height. g, b and a are passed as red, green and
     * blue. shadow gives a dark red version that is 61 by 15.
     */
    private void drawGauge(GL10 gl, float y, int side, boolean shadow, float opacity) {
        float width = 60.0f;
        float height = 14.0f;
        float g = 0.992f;
        float b = 0.823f;
        float a = 0.152f;
        if (shadow) {
            g = 0.12f;
            b = 0.01f;
            a = 0.01f;
            width = 61.0f;
            height = 15.0f;
        }
        gl.glPushMatrix();
        gl.glTranslatef(360.0f, y, 0.0f);
        gl.glTranslatef(-width, 0.0f, 0.0f);
        renderer.begin(GL10.GL_TRIANGLE_STRIP);
        renderer.color(g, b, a, opacity);
        renderer.vertex(0.0f, 2.0f * height * side, 0.0f);
        renderer.color(g, b, a, opacity);
        renderer.vertex(0.0f, height, 0.0f);
        renderer.color(g, b, a, opacity);
        renderer.vertex(width, height, 0.0f);
        renderer.color(g, b, a, opacity);
        renderer.vertex(width, 2.0f * height * (1 - side), 0.0f);
        renderer.color(g, b, a, opacity);
        renderer.vertex(2.0f * width, 2.0f * height * side, 0.0f);
        renderer.color(g, b, a, opacity);
        renderer.vertex(2.0f * width, height, 0.0f);
        renderer.end();
        gl.glPopMatrix();
    }

    /**
     * Rotates by angle, moves length along the new x axis and turns by secondAngle. The opaque
     * near-black quad is 2 * halfWidth wide, and scale shifts it along y as in Primitives.drawBar.
     */
    private static void drawTrackMark(GL10 gl, ImmediateModeRenderer10 renderer, float angle, float secondAngle, float halfWidth, float length, float scale) {
        gl.glPushMatrix();
        gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
        gl.glTranslatef(length, 0.0f, 0.0f);
        gl.glRotatef(secondAngle, 0.0f, 0.0f, 1.0f);
        renderer.begin(GL10.GL_TRIANGLE_FAN);
        renderer.color(0.0f, 0.01f, 0.01f, 1.0f);
        renderer.vertex(-halfWidth, -length + length * scale, 0.0f);
        renderer.color(0.0f, 0.01f, 0.01f, 1.0f);
        renderer.vertex(-halfWidth, length * scale + length, 0.0f);
        renderer.color(0.0f, 0.01f, 0.01f, 1.0f);
        renderer.vertex(halfWidth, length * scale + length, 0.0f);
        renderer.color(0.0f, 0.01f, 0.01f, 1.0f);
        renderer.vertex(halfWidth, -length + length * scale, 0.0f);
        renderer.end();
        gl.glPopMatrix();
    }

    final void drawBackground(GL10 gl) {
        // The lines sit on or one unit outside the grid's edges: top at 464.2, bottom at 16.8,
        // right at 706.6 and left at 13.4. They are 691.2 and 446.4 long, matching the grid's
        // span.
        drawShadowQuad(gl, 691.2f, 2.0f, 360.0f, 464.2f);
        drawShadowQuad(gl, 691.2f, 2.0f, 360.0f, 16.800003f);
        drawShadowQuad(gl, 2.0f, 446.4f, 706.6f, 240.0f);
        drawShadowQuad(gl, 2.0f, 446.4f, 13.399994f, 240.0f);
        if (grid != null) {
            // The whole grid is the single stitched triangle strip built in buildGrid.
            grid.render(GL10.GL_TRIANGLE_STRIP);
        }
    }

    /**
     * Like drawCrate with a fixed half-height of 14, but with two edge layers: an outer 3.2-thick
     * border in the pale color and an inner 1.6-thick gray border inset by 1.6.
     */
    final void drawFrame(GL10 gl, float x, float y, float width) {
        gl.glPushMatrix();
        drawLoadBar(gl, width, 14.0f, x + width, y + 14.0f, 0.2f);
        gl.glTranslatef(width, 14.0f, 0.0f);
        drawSlantBar(gl, x, y - 14.0f, width, 1.6f, 0, false);
        drawSlantBar(gl, x, y + 14.0f, width, 1.6f, 1, false);
        drawGradientBar(gl, x - width, y, 1.6f, 14.0f, 0, false);
        drawGradientBar(gl, x + width, y, 1.6f, 14.0f, 1, false);
        drawSlantBar(gl, x, y - 14.0f + 1.6f, width - 1.6f, 0.8f, 0, true);
        drawSlantBar(gl, x, y + 14.0f - 1.6f, width - 1.6f, 0.8f, 1, true);
        drawGradientBar(gl, x - width + 1.6f, y, 0.8f, 12.4f, 0, true);
        drawGradientBar(gl, x + width - 1.6f, y, 0.8f, 12.4f, 1, true);
        gl.glPopMatrix();
    }

    public final void drawPulse(GL10 gl, float y, int side, float time) {
        // Opacity cycles between 0.75 and 1.0 with a period of 2 * pi / 6, about 1.05 time units;
        // at time 0 it is 0.875.
        float pulse = (float) (Math.sin(time * 6.0f) + 1.0) / 8.0f + 0.75f;
        // The shadow is drawn first, so the gauge covers it and leaves one unit showing at each
        // side and two at the top.
        drawGauge(gl, y, side, true, pulse);
        drawGauge(gl, y, side, false, pulse);
    }

    private void drawIcon(SpriteBatch batch, Sprite sprite, float x, int index, boolean transparent) {
        Color lastColor = sprite.getColor();
        // index 0, 1 and 2 place the icon at y 340, 240 and 140, one unit above the crates at 339,
        // 239 and 139.
        sprite.setPosition(x, 340 - index * 100);
        sprite.setColor(1.0f, 1.0f, 1.0f, transparent ? 0.4f : 1.0f);
        sprite.setScale(0.8f);
        sprite.draw(batch);
        sprite.setScale(1.0f);
        // After drawing, the sprite is left at a right-aligned position whose x depends on
        // girderIcon's width, whatever sprite is passed in.
        sprite.setPosition(720.0f - girderIcon.getWidth(), 416 - (index + 1) * 100);
        sprite.setColor(lastColor);
    }

    /**
     * Same as drawGradientBar, except that the alpha fades along y: side 0 gives 0 at the bottom
     * and 0.8 at the top, and side 1 the reverse.
     */
    private void drawSlantBar(GL10 gl, float x, float y, float width, float height, int side, boolean warning) {
        float r = 0.96f;
        float b = 0.15f;
        float g;
        if (warning) {
            g = 0.15f;
            r = 0.15f;
        } else {
            b = 0.74f;
            g = 0.96f;
        }
        gl.glPushMatrix();
        gl.glTranslatef(x, y, 0.0f);
        renderer.begin(GL10.GL_TRIANGLE_STRIP);
        renderer.color(r, g, b, side * 0.8f);
        renderer.vertex(-width, -height, 0.0f);
        renderer.color(r, g, b, side * 0.8f);
        renderer.vertex(width, -height, 0.0f);
        renderer.color(r, g, b, (1 - side) * 0.8f);
        renderer.vertex(-width, height, 0.0f);
        renderer.color(r, g, b, (1 - side) * 0.8f);
        renderer.vertex(width, height, 0.0f);
        renderer.end();
        gl.glPopMatrix();
    }

    final void render(GL10 gl, SpriteBatch batch) {
        // All the translucent quads below depend on blending. It is turned off again at the end.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        drawBackground(gl);
        drawCrate(gl, 219.0f, 339.0f, 32.0f, 32.0f, false);
        // A spec with no ropes or no prefabs gets the fainter crate here and a 0.4-alpha icon
        // below.
        drawCrate(gl, 219.0f, 239.0f, 32.0f, 32.0f, truck.ropeCount <= 0);
        drawCrate(gl, 219.0f, 139.0f, 32.0f, 32.0f, truck.prefabCount <= 0);
        if (truck.girderUnlocked) {
            drawCrate(gl, 409.0f, 339.0f, 32.0f, 32.0f, false);
        }
        if (truck.ropeUnlocked) {
            drawCrate(gl, 409.0f, 239.0f, 32.0f, 32.0f, false);
        }
        // Half-width 345.6 and half-height 1 make a divider 691.2 by 2 at y 130, spanning the full
        // grid width.
        drawCrate(gl, 14.399994f, 130.0f, 345.6f, 1.0f, false);
        if (truck.girderUnlocked) {
            drawWheelRow(gl, 370.0f);
        }
        if (truck.ropeUnlocked) {
            drawWheelRow(gl, 270.0f);
        }
        batch.begin();
        drawIcon(batch, girderIcon, 220.0f, 0, false);
        drawIcon(batch, ropeIcon, 220.0f, 1, truck.ropeCount <= 0);
        drawIcon(batch, prefabIcon, 220.0f, 2, truck.prefabCount <= 0);
        if (truck.girderUnlocked) {
            drawIcon(batch, girder2Icon, 410.0f, 0, false);
        }
        if (truck.ropeUnlocked) {
            drawIcon(batch, rope2Icon, 410.0f, 1, false);
        }

        this.font.setColor(0.992f, 0.823f, 0.152f, 1.0f);
        this.font.setScale(0.9f);
        this.font.draw(batch, host.getResourceString(R.string.BRIMaterials), 74.399994f, 460.0f);
        this.font.draw(batch, host.getResourceString(R.string.BRIVehicles), 74.399994f, 130.0f);
        this.font.setScale(0.8f);

        float massA;
        float massB;
        float massC;
        float areaA = 0;
        float areaB = 0;
        float areaC = 0;

        // vehicleSprite, trailerSprite and trailer2Sprite are never assigned in this class. They
        // must be set before render runs, or these calls throw.
        areaA = vehicleSprite.getWidth() * vehicleSprite.getHeight();
        areaB = trailerSprite.getWidth() * trailerSprite.getHeight();
        areaC = trailer2Sprite.getWidth() * trailer2Sprite.getHeight();

        if (truck.type.isArmored()) {
            // Armored types scale each sprite's pixel area by the type's length. Other types use
            // fixed factors or constants for the main mass.
            massA = truck.type.getLength() * areaA;
            massB = truck.auxType.getLength() * 0.8f * areaB;
            massC = truck.auxType2.getLength() * 0.8f * areaC;
        } else {
            if (truck.type.isTruck()) {
                if (truck.type == VehicleType.CAMION) {
                    massA = areaA * 0.8f;
                } else {
                    massA = areaA * 0.6f;
                }
            } else if (truck.type.isPassengerTrain()) {
                massA = 32000;
            } else {
                massA = 52000;
            }
            massB = 0.8f * areaB;
            massC = 0.8f * areaC;
        }

        // Example: take a truck other than CAMION, a 128 by 64 vehicle sprite, a 64 by 32 trailer,
        // countA 2 and countB 0. Then massA = 8192 * 0.6 = 4915.2 and massB = 2048 * 0.8 = 1638.4,
        // so the sum is 4915.2 + 3276.8 = 8192.
        float totalWeight = 0;
        totalWeight += massA;
        totalWeight += massB * truck.countA;
        if (truck.countB > 0) {
            totalWeight += massC * truck.countB;
        }
        // Dividing by 40 and truncating turns 8192 into 204, and the label divides by 10 again,
        // showing 20.4 T.
        totalWeight = (int) (totalWeight / 40);
        // Level 18 ignores the computed value and always shows 254.0 T.
        if (BridgeGame.levelId == 18) {
            totalWeight = 2540;
        }
        this.font.draw(batch, host.getResourceString(R.string.BRIWeight) + " " + (float) (totalWeight / 10) + " T", 440.0f, 130.0f);

        this.font.setScale(0.9f);

        // The girder count is printed whatever its value, while the rope and prefab counts appear
        // only when positive, matching the crates that are not faded.
        this.font.draw(batch, truck.girderCount + " X", 130.0f, 382.0f);
        if (truck.ropeCount > 0) {
            this.font.draw(batch, truck.ropeCount + " X", 130.0f, 282.0f);
        }
        if (truck.prefabCount > 0) {
            this.font.draw(batch, truck.prefabCount + " X", 130.0f, 182.0f);
        }
        if (truck.girderUnlocked) {
            // The second rows show half the budget, so a girder count of 400 reads "X 200 ".
            this.font.draw(batch, "X " + ((truck.girderCount / 2) + " "), 500.0f, 382.0f);
            this.font.setScale(0.8f);
            this.font.draw(batch, "/2", 335.0f, 404.0f);
        }
        if (truck.ropeUnlocked) {
            // Only the rope branch raises the scale to 1.0 for its number. The font keeps 0.8
            // after render if either branch ran, and 0.9 otherwise.
            this.font.setScale(1.0f);
            this.font.draw(batch, "X " + ((truck.ropeCount / 2) + " "), 500.0f, 282.0f);
            this.font.setScale(0.8f);
            this.font.draw(batch, "/2", 335.0f, 304.0f);
        }

        float reference = 0.8f;
        float icon = 0.4f;
        float shift = 0;

        if (truck.type.isTruck()) {
            reference = 1.0f;
            icon = 0.7f;
            shift = 100.0f;
        }

        // Trucks draw the trailer sprite larger (0.7 instead of 0.4) and move it and its label 100
        // units left and 20 units up.
        BitmapFont.TextBounds t2 = null;

        if (truck.countB > 0) {
            t2 = this.font.getBounds(truck.countB + " X");
            // The label is centred over the scaled image: its x is 560, minus half the text width,
            // plus half the scaled sprite width, and it sits at y 96.
            this.font.draw(batch, truck.countB + " X", 560.0f - t2.width / 2 + icon * trailer2Sprite.getWidth() / 2, 80.0f + 16.0f);
            // With the sprite's origin at its centre, stepping back by (1 - icon) * width / 2
            // keeps the scaled image's left edge at 560 and its bottom at 40. The scale is reset
            // to 1 after drawing.
            trailer2Sprite.setPosition(560.0f - (1.0f - icon) * trailer2Sprite.getWidth() / 2, 40 - trailer2Sprite.getHeight() * (1.0f - icon) / 2);
            trailer2Sprite.setRotation(0);
            trailer2Sprite.setScale(icon);
            trailer2Sprite.draw(batch);
            trailer2Sprite.setScale(1.0f);
        }

        // Trucks draw the main sprite at full size and other types at 0.8, with the same offset
        // keeping its scaled left edge at 130.
        vehicleSprite.setScale(reference);
        vehicleSprite.setPosition(130.0f - (1.0f - reference) * vehicleSprite.getWidth() / 2, 40.0f - (1.0f - reference) * vehicleSprite.getHeight() / 2);
        vehicleSprite.setRotation(0);
        vehicleSprite.draw(batch);
        vehicleSprite.setScale(1.0f);
        t2 = this.font.getBounds(truck.countA + " X");
        this.font.draw(batch,
                truck.countA + " X",
                410.0f - shift - t2.width / 2 + icon * trailerSprite.getWidth() / 2,
                80.0f + 16.0f + shift / 5);
        trailerSprite.setPosition(410.0f - shift - (1.0f - icon) * trailerSprite.getWidth() / 2,
                40.0f - (1 - icon) * trailerSprite.getHeight() / 2);
        trailerSprite.setRotation(0);
        trailerSprite.setScale(icon);
        trailerSprite.draw(batch);
        trailerSprite.setScale(1.0f);
        batch.end();
        Gdx.gl.glDisable(GL10.GL_BLEND);
    }
}
