/*
 * Runs the bridge editor of a libGDX game: the player drags beams between anchor pins and existing
 * beam ends on a snapping grid, paid for from per-kind budgets in the level's spawn table entry,
 * then presses play to hand the structure to LevelScreen for simulation. create loads art, fonts,
 * pins, hint polygons and the saved layout, and it must run before render or any touch handler.
 * The touch handlers form a small state machine built on dragStep and the girder, rope, prefab and
 * delete flags: touchDown picks an anchor, touchDragged previews the beam, and touchUp commits it
 * through addBeam, recording placements and deletions in history for undo. Placed beams live in
 * two lists: joints holds the Link records with endpoints and neighbours, while beams holds every
 * drawable Shape, markers included. pause writes joints in the format loadState reads, and level
 * ids, budget counters and hint data sit in static fields shared by all instances.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer10;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.StreamUtils;
import com.cytaza.bridge.beta.R;
import com.cytaza.bridge.b.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

final
public class BridgeGame extends InputAdapter implements ApplicationListener {
    /**
     * Level whose scenery, anchors, decor and meshes are loaded. The constructor turns a requested
     * 25 into 7 here, and because the field is static a newer instance overwrites it for older
     * ones.
     */
    static int levelId;
    /**
     * Id as requested, before that swap; create indexes the spawn table with baseLevelId - 1, so
     * the bonus level keeps its own budgets.
     */
    static int baseLevelId;
    /**
     * Set for the bonus level; saves and loads then use file number 25 instead of levelId.
     */
    static boolean bonusLevel;
    /**
     * A value of 1 selects the second save prefix, a leading format int that must be 1, and
     * levelConfig.copy() in place of the table entry. The constructor resets it to 0, so create,
     * loadState and pause see whatever was set after construction.
     */
    static int saveMode;
    /**
     * Polygons filled by LevelGeometry.loadAnchors. A beam end inside one is refused unless it
     * lands on a pin, and startPoint is derived from them.
     */
    static ArrayList<ArrayList> hints;
    /**
     * Deck row: horizontal chains start only at its y, and prefab pieces must have both ends at
     * its y.
     */
    static Vector2 startPoint;
    static Vector2 goalPoint;
    static int totalPieces;
    /**
     * Milliseconds accumulated by render from frame deltas, reset to 0 at the end of create.
     */
    static int elapsedTime;
    /**
     * World width of the background after the low-resolution scale. Camera limits, the grid and
     * the border all use it, and 720 / levelWidth is the fitted zoom.
     */
    static int levelWidth = 0;
    /**
     * Joints reached from the pins by the connectivity walk that runs when play is pressed;
     * cleared before each walk.
     */
    static ArrayList<Link> selectedJoints = new ArrayList<Link>();
    /**
     * Budget counters shared by all instances. consumeBudget charges them, deletions and undo
     * refund them, and clearLevel zeroes them.
     */
    static int usedGirders = 0;
    static int usedRopes = 0;
    static int usedPrefabs = 0;
    /**
     * When false, only buttons 1, 2, 6, 10 and 11 respond and the plus button is drawn in place of
     * the build tools; when true, button 10 is ignored.
     */
    public boolean buildMode;
    /**
     * Touch handlers return false until create has finished building the dialog, screen and camera
     * they use.
     */
    public boolean inputReady;
    Sprite playButton;
    public LevelScreen levelScreen;
    Sprite deleteButton;
    Sprite magnetButton;
    Sprite girderPreview;
    Sprite ropeButton;
    boolean lowResolution;
    Sprite undoButton;
    Sprite prefabToggle;
    Sprite rope2Button;
    Sprite girder2Preview;
    Sprite penButton;
    Sprite plusButton;
    Sprite menuButton;
    Sprite trussTile;
    Sprite anchorTile;
    Sprite prefabTile;
    Sprite truss2Tile;
    public OptionsMenu dialog = null;
    private SpriteBatch batch;
    private TextureAtlas uiAtlas;
    private TextureAtlas levelAtlas;
    private ImmediateModeRenderer10 lineRenderer;
    /**
     * Bottom-left corners of the 12 buttons in the 720 by 480 virtual screen, with index i stored
     * at [2i] and [2i + 1].
     */
    private int[] buttonPositions = new int[24];
    /**
     * buttonAt skips disabled entries. Indices 4 and 5 are written twice in create, so the second
     * sprite's flag decides.
     */
    private boolean[] buttonEnabled = new boolean[12];
    /**
     * Fixed colour for the angle gauge drawn while Settings.drawingInfo is on.
     */
    Color highlightColor = new Color(1.f, 0.85f, 0.2f, 1f);
    Sprite livSprite;
    Sprite bluLivSprite;
    Sprite leftDecor;
    Sprite rightDecor;
    BitmapFont font;
    public OrthographicCamera camera;
    VehicleRenderer vehicleSummary;
    /**
     * Level coordinates of the previewed beam end, written on every drag; render centres the ring
     * of marks on it.
     */
    float dragY;
    Sprite zoomInButton;
    /**
     * Fixed start of the current drag, taken from the snap point touchDown found; together with
     * anchorY it is the far point in all length and angle checks.
     */
    float anchorX;
    /**
     * One shared zero-length Link that stands for every pin. A neighbour equal to it means that
     * side sits on the ground, and pause saves it as slot -1.
     */
    Link groundJoint;
    boolean girderAllowed = true;
    boolean ropeAllowed = false;
    boolean deleteMode = false;
    boolean prefabMode = false;
    boolean showSimHint = false;
    boolean magnetHintPending = true;
    boolean gridVisible = true;
    boolean cableHintShown = false;
    boolean girderHintShown = false;
    boolean introPlaying = false;
    float anchorY;
    float dragX;
    /**
     * Last snapped end seen while the magnet is on; while magnetLocked holds, a cursor within 50
     * units of it is pulled back onto it.
     */
    float magnetX;
    float magnetY;
    Sprite zoomOutButton;
    /**
     * Anchor pins from the level file; findSnapJoint, jointNear and the play walk compare beam
     * ends to them, either exactly or by distance.
     */
    List<Vector2> pinPoints = new ArrayList<Vector2>();
    /**
     * Placed beams in placement order. pause writes neighbours as indices into this list, so the
     * order must match between save and load.
     */
    List<Link> joints = new ArrayList<Link>();
    /**
     * Everything drawn from tiles: each beam's shape plus its two markers, all three removed
     * together by removeJoint.
     */
    List<Shape> beams = new ArrayList<Shape>();
    TruckSpec levelConfig;
    /**
     * Link under the finger at touchDown, or groundJoint for a pin; touchUp gives it to the new
     * beam as the next neighbour on the anchor side.
     */
    Link pressedJoint = null;
    /**
     * One of the three shared preview sprites while a beam is being dragged, otherwise null;
     * render, touchUp and the segment count text test it to see whether a drag is live.
     */
    Sprite dragBeam = null;
    /**
     * 0 when idle, 1 once touchDown has found a start point. touchDragged pans only when it is not
     * 1, and touchUp puts it back to 0.
     */
    int dragStep = 0;
    /**
     * Longest single girder in level units; maxLength, eight times this or 960, caps ropes.
     */
    final int maxSegment = 120;
    final int maxLength = maxSegment * 8;
    /**
     * Undo stack in which action 1 marks a beam that was added and action 0 one that was deleted;
     * the undo button pops the last entry.
     */
    List<TrackPosition> history = new ArrayList<TrackPosition>();
    /**
     * Checked by render, which clears the board at the start of the next editor frame when it is
     * set.
     */
    public boolean needsReset =  false;
    Sprite prefabPreview;
    float touchStartX;
    float touchStartY;
    /**
     * Camera offsets in whole units, kept between the limits that setZoom and panCamera work out
     * from zoom and levelWidth, then copied into camera.position.
     */
    int cameraY;
    int cameraX;
    LevelMeshes levelMeshes;
    /**
     * Demo layout animated on level 1 only; render stops it once more than nine girders have been
     * used.
     */
    TrainLayout intro;
    boolean magnetEnabled = false;
    boolean magnetLocked = false;
    /**
     * Copied from levelConfig in create; the rope button can switch to the second rope kind only
     * when it is set.
     */
    boolean ropeUnlocked = false;
    /**
     * Selects kind 4 instead of kind 1 while ropes are active.
     */
    boolean ropeAlternate = false;
    /**
     * Copied from levelConfig; the girder button can switch to kind 3 only when it is set.
     */
    boolean girderUnlocked = false;
    boolean girderAlternate = false;
    /**
     * Raised when a tap in the running simulation is accepted; render then draws the loading text
     * and, on the following frame, finishes and exits.
     */
    boolean showLoading = false;
    boolean loadingTicks = false;
    /**
     * Lets the button at index 1 jump straight to the whole-level view while the scale is at most
     * 1.
     */
    boolean allowFreeZoom;
    /**
     * True while the whole level is fitted on screen. The vehicle summary is drawn, touchDown and
     * touchDragged do nothing on the board, and touchUp restores scale 1.
     */
    boolean zoomedOut = false;
    Sprite girder2Button;
    /**
     * Prefab region of the UI atlas as texture coordinates, with pixels divided by 256 across and
     * 512 down; render stretches its width so the texture repeats once every 240 units of beam.
     */
    float uvWidth;
    float uvX;
    float uvHeight;
    float uvY;
    Sprite girderButton;
    /**
     * Points drawn as a smoothed yellow line by render; clearLevel empties it, and while it is
     * non-empty touchUp treats taps on buttons as board taps.
     */
    ArrayList<Vector2> sketchPoints;
    /**
     * Beam kind remembered by toggleDeleteMode so the same tool and variant come back when delete
     * mode is left; -1 until then.
     */
    int previewMode;
    /**
     * Snapped level coordinates for the on-screen readout; -1 in cursorGridX hides it.
     */
    int cursorGridX;
    int cursorGridY;
    boolean pendingSave;
    final boolean fromMenu;
    String localeTag;
    /**
     * Save name without the level number. pause and loadState switch it to the second prefix when
     * saveMode is 1, and it stays switched for this object.
     */
    String saveFilePrefix;
    /**
     * Set by keyDown only for back or delete, so keyUp reacts to a release only if the matching
     * press was the last key seen.
     */
    boolean backPressed;
    /**
     * Platform services; some uses test it for null, and create, loadState and pause call it for
     * streams and strings.
     */
    GameHost host;

    /**
     * Sets the static level state that create reads. The bonus level depends on this: levelId
     * becomes the scenery level, baseLevelId keeps 25 for the spawn table, and bonusLevel makes
     * saves use 25.
     */
    public BridgeGame(int levelId, GameHost host, String lang, boolean fromMenu, boolean unlocked) {
        buildMode = true;
        inputReady = false;
        sketchPoints = new ArrayList<Vector2>();
        previewMode = -1;
        cursorGridX = -1;
        cursorGridY = -1;
        pendingSave = false;
        backPressed = false;
        saveFilePrefix = "bridge_save";
        localeTag = lang;
        BridgeGame.levelId = levelId;
        this.host = host;
        bonusLevel = false;
        baseLevelId = BridgeGame.levelId;
        // the bonus level reuses the scenery of level 7
        if (BridgeGame.levelId == 25) {
            BridgeGame.levelId = 7;
            bonusLevel = true;
        }
        this.fromMenu = fromMenu;
        this.allowFreeZoom = unlocked;
        // Any other save format has to be chosen after construction, since this line resets it and
        // create reads it.
        saveMode = 0;
    }

    /**
     * Returns the index of the last button whose 64 by 64 square strictly contains the point, or
     * -1. Disabled buttons are skipped, and the mode filters below decide which of the rest can
     * respond.
     */
    private int buttonAt(int x, int y) {
        int hit = -1;
        for (int i = 0; i < 12; i++) {
            if (!buttonEnabled[i]) {
                continue;
            }
            if (!(buildMode || i == 1 || i == 2 || i == 6 || i == 10 || i == 11)) {
                continue;
            }
            if (buildMode && i == 10) {
                continue;
            }
            // Bounds are exclusive: a button at x 1 answers for x from 2 to 64.
            if (x > buttonPositions[i * 2] && x < buttonPositions[i * 2] + 64) {
                if (y > buttonPositions[(i * 2) + 1] && y < buttonPositions[(i * 2) + 1] + 64) {
                    hit = i;
                }
            }
        }
        return hit;
    }

    /**
     * Returns groundJoint if any pin lies strictly within radius, otherwise null; it does not say
     * which pin matched.
     */
    private Link jointNear(float x, float y, float radius) {
        for (int i = 0; i < pinPoints.size(); i++) {
            Vector2 pin = pinPoints.get(i);
            if (distance(pin.x, pin.y, x, y) < radius) {
                return groundJoint;
            }
        }
        return null;
    }

    /**
     * Creates the beam's sprite shape, its link and two end markers, and charges one unit against
     * the budget for its kind.
     */
    private Link addBeam(float startX, float startY, float endX, float endY, Link prevLink, Link nextLink, int kind) {
        int width = beamWidthFor(kind);
        // axis runs from the end point to the start point, and offset is its perpendicular, so the
        // textured strip is centred on the line between them.
        Vector2 axis = new Vector2(startX - endX, startY - endY);
        Vector2 offset = new Vector2();
        offset.x = axis.y;
        offset.y = -axis.x;
        offset = offset.nor();
        // Integer division: a rope of width 5 is shifted by 2 and a kind 4 beam of width 7 by 3.
        offset.mul(width / 2);
        // Angle from the x axis in degrees; the branches below turn it into a sprite rotation
        // whose sign depends on LevelGeometry.angleBetween.
        double angle = LevelGeometry.angleBetween(axis, new Vector2(1, 0)) / Math.PI * 180d;
        // Kinds 0 and 1 both draw with trussTile, and only the width tells them apart.
        Sprite texture = trussTile;

        if (kind == 2) {
            texture = prefabTile;
        }
        if (kind == 3) {
            texture = truss2Tile;
        }
        if (kind == 4) {
            texture = truss2Tile;
        }
        Shape beam;
        // The shape is anchored at the point with the larger x (the end point when both x are
        // equal), shifted sideways by offset, and rotated so it runs toward the other point.
        if (startX > endX) {
            beam = new Shape(startX - offset.x, startY - offset.y, axis.len(), width, texture);
            if (startY > endY) {
                angle = -180 + angle;
            } else {
                angle = 180 - angle;
            }
        } else {
            beam = new Shape(offset.x + endX, offset.y + endY, axis.len(), width, texture);
            if (!(startY > endY)) {
                angle = -angle;
            }
        }
        beam.angle = (float) angle;
        // Rotation is about the anchored corner; render sets the same origin again because the
        // sprite is shared.
        beam.sprite.setOrigin(0, 0);
        beams.add(beam);
        // Link takes the end point first, then the start point, then the neighbours.
        Link joint = new Link(endX, endY, startX, startY, axis.len(), (float) angle, prevLink, nextLink, kind);
        joints.add(joint);
        joint.start = new Vector2(startX, startY);
        joint.end = new Vector2(endX, endY);
        // Markers are added to beams after the beam shape, so render draws them over its ends.
        joint.startMarker = createAnchorMarker(startX, startY);
        joint.endMarker = createAnchorMarker(endX, endY);
        joint.beamShape = beam;
        // Budget is charged even during loadState, which is why loadState runs clearLevel first.
        consumeBudget(kind, 1);
        return joint;
    }

    /**
     * Finds the nearest point within snapRadius among the pins and both ends of every joint,
     * writes it into snapPoint and returns its owner, with groundJoint for a pin. Points exactly
     * at (exceptX, exceptY) are skipped so a drag never snaps back onto its own anchor. On a miss
     * it returns null and leaves snapPoint as it was, so callers check the result before reading
     * it.
     */
    private Link findSnapJoint(float targetX, float targetY, Vector2 snapPoint, float exceptX, float exceptY, float snapRadius) {
        float bestDist = 100000.0f;
        Link best = null;
        int i = 0;
        while (i < pinPoints.size()) {
            Vector2 pin = pinPoints.get(i);
            if (!(pin.x == exceptX && pin.y == exceptY)) {
                float dist = distance(pin.x, pin.y, targetX, targetY);
                // Strict comparisons keep the first candidate on ties, and pins are scanned before
                // beam ends.
                if (dist < snapRadius && dist < bestDist) {
                    best = groundJoint;
                    snapPoint.x = pin.x;
                    snapPoint.y = pin.y;
                    bestDist = dist;
                }
            }
            i++;
        }
        int j = 0;
        while (j < joints.size()) {
            Link link = joints.get(j);
            float dist = distance(link.endX, link.endY, targetX, targetY);
            if (dist < snapRadius && dist < bestDist && !(link.endX == exceptX && link.endY == exceptY)) {
                snapPoint.x = link.endX;
                snapPoint.y = link.endY;
                best = link;
                bestDist = dist;
            }
            float distOther = distance(link.startX, link.startY, targetX, targetY);
            if (distOther < snapRadius && distOther < bestDist && !(link.startX == exceptX && link.startY == exceptY)) {
                snapPoint.x = link.startX;
                snapPoint.y = link.startY;
                best = link;
                bestDist = distOther;
            }
            j++;
        }
        return best;
    }

    /**
     * Finds what is still attached at probe once a neighbour goes away: groundJoint if a pin lies
     * within one grid step, otherwise the last joint other than removed whose end or start equals
     * probe exactly, otherwise null.
     */
    private Link findReplacementNeighbor(Link removed, Vector2 probe) {
        Link found = jointNear(probe.x, probe.y, gridSize());
        if (found == null) {
            int i = 0;
            while (i < joints.size()) {
                Link other = joints.get(i);
                if (other != removed) {
                    if (probe.x == other.endX && probe.y == other.endY) {
                        found = other;
                    } else if (probe.x == other.startX && probe.y == other.startY) {
                        found = other;
                    }
                }
                i++;
            }
        }
        return found;
    }

    /**
     * Applies the scale and clamps the offsets so the level keeps covering the 720 by 480 view;
     * afterwards both offsets are zero or negative. At scale 2 with levelWidth 1440, minY is -480
     * and minX is -(2880 - 720) = -2160. At scale 1 with levelWidth 720, minX is 0, so the view
     * cannot move sideways.
     */
    private void setZoom(float zoom) {
        float minY = -((480f * zoom) - 480f);
        float minX = -((levelWidth * zoom) - 720f);
        if (cameraY < minY) {
            cameraY = (int) minY;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        if (cameraX < minX) {
            cameraX = (int) minX;
        }
        if (cameraX > 0) {
            cameraX = 0;
        }
        camera.position.x = cameraX;
        camera.position.y = cameraY;
        camera.zoom = zoom;
    }

    // splits a long horizontal span into segments of at most 120 units
    private void placeBeamChain(float targetX, float rowY, float fromX, int kind) {
        // Example from x 0 to 300: 300 / 120 = 2 with remainder 60, so count is 3 and the segments
        // run 0 to 120, 120 to 240 and 240 to 300.
        int count = Math.abs((int) (fromX - targetX)) / maxSegment;
        int remainder = Math.abs((int) (fromX - targetX)) % maxSegment;
        if (remainder > 0) {
            count++;
        }
        int direction = fromX < targetX ? 1 : -1;
        int i = 0;
        while (i < count) {
            float nextX;
            if (remainder > 0 && i == count - 1) {
                nextX = fromX + (remainder * direction);
            } else {
                nextX = fromX + (direction * maxSegment);
            }
            // A segment that already exists or cannot be paid for is skipped, but fromX still
            // moves on, so the rest of the chain is laid at the same positions.
            if (!beamExists(fromX, rowY, nextX, rowY) && canAfford(kind)) {
                // Neighbours stay null; they are rebuilt when play is pressed.
                Link created = addBeam(fromX, rowY, nextX, rowY, null, null, kind);
                if (created != null) {
                    // Each segment gets its own history entry, so undo takes a chain apart one
                    // piece at a time.
                    history.add(new TrackPosition(created, 1));
                }
            }
            i++;
            fromX = nextX;
        }
    }

    /**
     * Replaces the board with the layout saved for levelIndex, read from external storage under
     * bridgearchitect/ or from a host stream. The layout is an optional format int (only when
     * saveMode is 1), a joint count, then for each joint four point floats, two skipped floats,
     * the kind and the previous and next slots. Any exception, a missing file included, is logged
     * and leaves the board with whatever was read before it.
     */
    private void loadState(int levelIndex, boolean external) {
        DataInputStream input = null;
        try {
            // Clearing first keeps loaded beams from stacking on current ones and restarts the
            // counters, which addBeam charges again for every loaded beam.
            clearLevel();
            if (saveMode == 1) {
                saveFilePrefix = "bridge_save_fb_";
            }
            if (external) {
                FileHandle file = Gdx.files.external("bridgearchitect/" + saveFilePrefix + levelIndex);
                input = new DataInputStream(file.read());
            } else {
                input = host.openInputStream(saveFilePrefix + levelIndex);
            }
            // A file without the leading 1 is dropped, and the board stays empty.
            if (saveMode == 1 && input.readInt() != 1) {
                input.close();
                return;
            }
            int segmentCount = input.readInt();
            int i = 0;
            while (i < segmentCount) {
                float ax = input.readFloat();
                float ay = input.readFloat();
                float bx = input.readFloat();
                float by = input.readFloat();
                // These two floats hold the length and angle that pause() writes. They are read
                // only to keep the stream aligned.
                input.readFloat();
                input.readFloat();
                int kind = input.readInt();
                int prevSlot = input.readInt();
                int nextSlot = input.readInt();
                // Start and end are passed swapped because pause() writes the end point first.
                // Passing them this way gives back exactly the fields that were saved.
                Link joint = addBeam(bx, by, ax, ay, null, null, kind);
                // Slots are only stored here because a beam may point at one that is read later;
                // the loop below resolves them.
                joint.previousSlot = prevSlot;
                joint.nextSlot = nextSlot;
                i++;
            }
            // slot -1 stands for the ground, -2 for no neighbour
            int j = 0;
            while (j < joints.size()) {
                Link link = joints.get(j);
                if (link.previousSlot == -1) {
                    link.previous = groundJoint;
                } else {
                    // Slots index joints in read order, which is the order pause wrote them in.
                    if (link.previousSlot >= 0) {
                        link.previous = joints.get(link.previousSlot);
                    }
                }
                if (link.nextSlot == -1) {
                    link.next = groundJoint;
                } else {
                    if (link.nextSlot >= 0) {
                        link.next = joints.get(link.nextSlot);
                    }
                }
                link.start = new Vector2(link.startX, link.startY);
                link.end = new Vector2(link.endX, link.endY);
                j++;
            }
            input.close();
        } catch (Exception e) {
            Gdx.app.log("Error", "Error while opening file " + saveFilePrefix + " " + e);
            StreamUtils.closeQuietly(input);
        }
    }

    /**
     * Builds everything the frame and touch code rely on: atlases, buttons, level art and decor,
     * the camera, pins, hint polygons and the deck row, the font, the helper screens, the saved
     * layout and the starting view. It must run before render or any touch handler, and inputReady
     * is raised only at its end.
     */
    @Override
    public final void create() {
        // This object takes all input, and catching the back key lets keyUp handle it instead of
        // the platform.
        Gdx.input.setInputProcessor(this);
        Gdx.input.setCatchBackKey(true);
        Settings.load();
        batch = new SpriteBatch();
        lineRenderer = new ImmediateModeRenderer10();
        // Indexed by baseLevelId, so the bonus level reads entry 24 for its budgets although its
        // art comes from level 7.
        levelConfig = VehicleType.spawnTable[baseLevelId - 1];
        if (saveMode == 1) {
            levelConfig = levelConfig.copy();
        }
        FileHandle uiData = Gdx.files.internal("data/options2");
        uiAtlas = new TextureAtlas(uiData);
        // Keeps the last region named prefab; its coordinates feed the tiling maths in render.
        List<TextureAtlas.AtlasRegion> regions = java.util.Arrays.asList(uiAtlas.getRegions().toArray(TextureAtlas.AtlasRegion.class));
        TextureAtlas.AtlasRegion prefabRegion = null;
        for (int i = 0; i < regions.size(); i++) {
            prefabRegion = regions.get(i).name.equals("prefab") ? regions.get(i) : prefabRegion;
        }
        if (prefabRegion != null) {
            uvX = prefabRegion.getRegionX() / 256f;
            uvY = prefabRegion.getRegionY() / 512f;
            uvWidth = prefabRegion.originalWidth / 256f;
            uvHeight = prefabRegion.originalHeight / 512f;
        }
        // Button indices here match the branches in touchUp: 0 delete, 1 and 2 scale, 3 play, 4
        // girders, 5 ropes, 6 undo, 7 prefab, 8 magnet, 9 pen, 10 plus, 11 menu.
        zoomOutButton = uiAtlas.createSprite("zoomm");
        placeEnabledButton(zoomOutButton, 1, 5, 1);
        zoomInButton = uiAtlas.createSprite("zoomp");
        placeEnabledButton(zoomInButton, 2, 5, 72);
        playButton = uiAtlas.createSprite("play");
        placeEnabledButton(playButton, 3, 1, 480 - playButton.getHeight() - 1);
        deleteButton = uiAtlas.createSprite("delete");
        placeEnabledButton(deleteButton, 0, 680 - deleteButton.getWidth() - 1, 415);
        girderButton = uiAtlas.createSprite("girder");
        // Tinted as the active tool because girders are selected at start.
        placeButton(girderButton, 4, 720 - deleteButton.getWidth(), 316, true);
        girderButton.setColor(1, 0.7f, 0.5f, 1);
        girder2Button = uiAtlas.createSprite("girder2");
        // Shares slot 4 and the same spot with girderButton; the flag from this call is the one
        // buttonAt sees.
        placeButton(girder2Button, 4, 720 - deleteButton.getWidth(), 316, levelConfig.girderCount > 0 || levelConfig.girderUnlocked);
        ropeButton = uiAtlas.createSprite("rope");
        placeButton(ropeButton, 5, 720 - deleteButton.getWidth(), 216, true);
        rope2Button = uiAtlas.createSprite("rope2");
        // Slot 5 is shared the same way, so the second rope sprite's flag is kept.
        placeButton(rope2Button, 5, 720 - deleteButton.getWidth(), 216, levelConfig.ropeCount > 0 || levelConfig.ropeUnlocked);
        undoButton = uiAtlas.createSprite("undo");
        placeEnabledButton(undoButton, 6, 720 - deleteButton.getWidth() - 1, 16);
        prefabToggle = uiAtlas.createSprite("prefabic");
        placeButton(prefabToggle, 7, 720 - deleteButton.getWidth(), 116, levelConfig.prefabCount > 0);
        magnetButton = uiAtlas.createSprite("magnet");
        placeEnabledButton(magnetButton, 8, 0, 310);
        penButton = uiAtlas.createSprite("pen");
        // Placed disabled, so buttonAt never reports index 9.
        placeButton(penButton, 9, 0, 220, false);
        plusButton = uiAtlas.createSprite("plus");
        placeEnabledButton(plusButton, 10, 1, 480 - plusButton.getHeight() - 1);
        menuButton = uiAtlas.createSprite("menu");
        placeEnabledButton(menuButton, 11, 690, 480 - menuButton.getHeight() - 1);
        // Preview sprites start at 40 by 10; touchDragged resizes them to the dragged length.
        girderPreview = uiAtlas.createSprite("truss");
        girderPreview.setSize(40, 10);
        prefabPreview = uiAtlas.createSprite("prefab");
        prefabPreview.setSize(40, 10);
        girder2Preview = uiAtlas.createSprite("truss2");
        girder2Preview.setSize(40, 10);
        trussTile = uiAtlas.createSprite("truss");
        truss2Tile = uiAtlas.createSprite("truss2");
        anchorTile = uiAtlas.createSprite("trussA");
        prefabTile = uiAtlas.createSprite("prefab");
        int[] maxTex = new int[1];
        Gdx.app.getGraphics().getGL10().glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTex, 0);
        // small textures drawn at double scale when large ones are unsupported
        boolean lowResTextures = maxTex[0] < 2048 || (host != null && host.useLowResolution());
        // Separate from the texture choice above: this flag only drives the row switch for the
        // shared tiles in render.
        lowResolution = host != null && host.useLowResolution();
        String levelPath = LevelGeometry.levelPath(levelId, lowResTextures);
        // The small atlas is drawn at twice its size, so a background region 720 pixels wide gives
        // levelWidth 1440.
        int scale = lowResTextures ? 2 : 1;
        FileHandle levelData = Gdx.files.internal(levelPath);
        levelAtlas = new TextureAtlas(levelData);
        livSprite = levelAtlas.createSprite("liv" + levelId);
        bluLivSprite = levelAtlas.createSprite("blu liv" + levelId);
        levelWidth = (int) livSprite.getWidth() * scale;
        livSprite.setBounds(0, 0, levelWidth, 480);
        bluLivSprite.setBounds(0, 0, levelWidth, 480);

        // Only these levels load decor, and x2 is loaded only for those not in the second list.
        // Positions are fixed per level in level units.
        if (levelId == 2 || levelId == 3 || levelId == 5 || levelId == 6 || levelId == 8 || levelId == 9 || levelId == 11 || levelId == 13 || levelId == 14 || levelId == 19 || levelId == 26 || levelId == 16 || levelId == 17 || levelId == 18 || levelId == 20 || levelId == 21 || levelId == 30 || levelId == 23 || levelId == 28 || levelId == 31) {
            leftDecor = levelAtlas.createSprite("x1");
            if (levelId != 5 && levelId != 9 && levelId != 3 && levelId != 11 && levelId != 16 && levelId != 18 && levelId != 20 && levelId != 21 && levelId != 23 && levelId != 31) {
                rightDecor = levelAtlas.createSprite("x2");
            }
            if (leftDecor != null) {
                leftDecor.setBounds(0, 0, leftDecor.getWidth() * scale, leftDecor.getHeight() * scale);
            }
            if (rightDecor != null) {
                rightDecor.setBounds(0, 0, rightDecor.getWidth() * scale, rightDecor.getHeight() * scale);
            }
            if (levelId == 2) {
                leftDecor.setPosition(0, 157f);
                rightDecor.setPosition(756f, 156f);
            }
            if (levelId == 5) {
                leftDecor.setPosition(597f, 156f);
            }
            if (levelId == 6) {
                leftDecor.setPosition(0f, 195f);
                rightDecor.setPosition(732f, 196f);
            }
            if (levelId == 8) {
                leftDecor.setPosition(0f, 197f);
                rightDecor.setPosition(1125f, 197f);
            }
            if (levelId == 3) {
                leftDecor.setPosition(201f, 0f);
            }
            if (levelId == 9) {
                leftDecor.setPosition(-35f, -42f);
            }
            if (levelId == 11) {
                leftDecor.setPosition(0f, 0f);
            }
            if (levelId == 13) {
                leftDecor.setPosition(0f, 215f);
                rightDecor.setPosition(1479f, 215f);
            }
            if (levelId == 14) {
                leftDecor.setPosition(148f, 0f);
                rightDecor.setPosition(634f, 0f);
            }
            if (levelId == 30) {
                leftDecor.setPosition(0f, 266f);
                rightDecor.setPosition(1079f, 261f);
            }
            if (levelId == 26) {
                leftDecor.setPosition(37f, 67f);
                rightDecor.setPosition(1270f, 34f);
            }
            if (levelId == 19) {
                leftDecor.setPosition(0, 112f);
                rightDecor.setPosition(1000f, 112f);
            }
            if (levelId == 16) {
                leftDecor.setPosition(0, 0);
            }
            if (levelId == 28) {
                leftDecor.setPosition(0, 0);
            }
        }
        // Levels 11 and 16 stretch the left decor to 2048 by 64.
        if (levelId == 11 || levelId == 16) {
            leftDecor.setSize(2048f, 64f);
        }
        float width = Gdx.graphics.getWidth();
        float height = Gdx.graphics.getHeight();
        // The camera is never updated; render applies its position and zoom directly through the
        // GL matrix.
        camera = new OrthographicCamera(width, height);
        camera.position.set(0, 0, 0);
        camera.zoom = 1;
        cameraX = 0;
        cameraY = 0;
        // Zero-length link with null neighbours; every pin resolves to it.
        groundJoint = new Link(0, 0, 0, 0, 0, 0, null, null, 0);
        LevelGeometry.loadAnchorFile(pinPoints, levelId);
        hints = new ArrayList<ArrayList>();
        LevelGeometry.loadAnchors(levelId, hints);

        // A few levels override this with fixed rows below, and goalPoint is the same object
        // except on levels 7 and 31.
        startPoint = LevelGeometry.findClosestAnchor(hints, pinPoints);
        if (levelId == 8 || levelId == 7) {
            startPoint = new Vector2(0, 200);
        }
        if (levelId == 19) {
            startPoint = new Vector2(0, 120);
        }
        if (levelId != 7) {
            goalPoint = startPoint;
        } else {
            goalPoint = new Vector2(0, 254);
        }
        if (levelId == 31) {
            goalPoint = new Vector2(0, 205);
        }
        // The font is chosen by substring of localeTag in this order, so the first match wins; any
        // other tag gets the default font.
        if (localeTag.contains("zh")) {
            FileHandle fontDesc = Gdx.files.internal("data/fonts/font-zh.fnt");
            FileHandle fontTex = Gdx.files.internal("data/fonts/font-zh.png");
            font = new BitmapFont(fontDesc, fontTex, false);
        } else if (localeTag.contains("ru")) {
            FileHandle fontDesc = Gdx.files.internal("data/fonts/font-ru.fnt");
            FileHandle fontTex = Gdx.files.internal("data/fonts/font-ru.png");
            font = new BitmapFont(fontDesc, fontTex, false);
        } else if (localeTag.contains("ko")) {
            FileHandle fontDesc = Gdx.files.internal("data/fonts/font-ko.fnt");
            FileHandle fontTex = Gdx.files.internal("data/fonts/font-ko.png");
            font = new BitmapFont(fontDesc, fontTex, false);
        } else if (localeTag.contains("de")) {
            FileHandle fontDesc = Gdx.files.internal("data/fonts/font-de.fnt");
            FileHandle fontTex = Gdx.files.internal("data/fonts/font-de.png");
            font = new BitmapFont(fontDesc, fontTex, false);
        } else if (localeTag.contains("spa")) {
            FileHandle fontDesc = Gdx.files.internal("data/fonts/font-es.fnt");
            FileHandle fontTex = Gdx.files.internal("data/fonts/font-es.png");
            font = new BitmapFont(fontDesc, fontTex, false);
        } else if (localeTag.contains("por")) {
            FileHandle fontDesc = Gdx.files.internal("data/fonts/font-pt.fnt");
            FileHandle fontTex = Gdx.files.internal("data/fonts/font-pt.png");
            font = new BitmapFont(fontDesc, fontTex, false);
        } else if (localeTag.contains("fr")) {
            FileHandle fontDesc = Gdx.files.internal("data/fonts/font-fr.fnt");
            FileHandle fontTex = Gdx.files.internal("data/fonts/font-fr.png");
            font = new BitmapFont(fontDesc, fontTex, false);
        } else {
            FileHandle fontDesc = Gdx.files.internal("data/fonts/font.fnt");
            FileHandle fontTex = Gdx.files.internal("data/fonts/font.png");
            font = new BitmapFont(fontDesc, fontTex, false);
        }
        font.setColor(Color.WHITE);
        font.setScale(1);
        vehicleSummary = new VehicleRenderer(lineRenderer, host, font, girderButton, girder2Button, ropeButton, rope2Button, prefabToggle);
        levelScreen = new LevelScreen(uiAtlas);
        levelScreen.bindAssets(livSprite, leftDecor, rightDecor, font, host, vehicleSummary);
        dialog = new OptionsMenu(font, uiAtlas, vehicleSummary, host);
        // Bonus level saves are kept under 25, apart from level 7's. This call must follow the
        // groundJoint, pin, tile and levelConfig setup above, because the load links beams to
        // groundJoint and addBeam draws and charges with them.
        loadState(bonusLevel ? 25 : levelId, Settings.saveToSd);
        totalPieces = levelConfig.girderCount + levelConfig.ropeCount + levelConfig.prefabCount;

        // Levels 1, 16 and 18 start with their on-screen hints shown; a tool or mode button hides
        // them.
        if (levelId == 1) {
            showSimHint = true;
        }

        if (levelId == 16) {
            cableHintShown = true;
        }

        if (levelId == 18) {
            girderHintShown = true;
        }
        if (levelConfig.ropeUnlocked) {
            ropeUnlocked = true;
        }
        if (levelConfig.girderUnlocked) {
            girderUnlocked = true;
        }
        // backColor holds 8-bit red, green and blue, and dividing by 256 maps 255 to about 0.996.
        float r = (Settings.backColor >> 16) & 0xff;
        float g = (Settings.backColor >> 8) & 0xff;
        float b = (Settings.backColor) & 0xff;
        Gdx.app.getGraphics().getGL10().glClearColor(r / 256, g / 256, b / 256, 1f);
        levelMeshes = new LevelMeshes(levelId, host != null && host.useLowResolution());
        // Levels after the first start fitted to the screen; level 1 starts at scale 1 with the
        // intro running.
        if (levelId > 1) {
            zoomedOut = true;
            fitZoomToLevel();
        } else {
            intro = new TrainLayout();
            introPlaying = true;
        }
        elapsedTime = 0;
        // Input is accepted only from here on.
        inputReady = true;
    }

    /**
     * Frees the GL objects and atlases made in create and drops the static hint, start and goal
     * data.
     */
    @Override
    public final void dispose() {
        levelScreen.world.world.dispose();
        if (hints != null) {
            hints.clear();
        }
        hints = null;
        startPoint = null;
        goalPoint = null;
        batch.dispose();
        uiAtlas.dispose();
        levelAtlas.dispose();
        font.dispose();
        dialog.dispose();
        levelScreen.dispose();
        lineRenderer.dispose();
        LevelMeshes fx = levelMeshes;
        fx.lineMesh.dispose();
        fx.segmentMesh.dispose();
        // Mesh slots may be null and are skipped, as in render.
        for (int m = 0; m < fx.meshes.size(); m++) {
            Mesh mesh = fx.meshes.get(m);
            if (mesh != null) {
                mesh.dispose();
            }
        }
        vehicleSummary.grid.dispose();
    }

    /**
     * Only notes whether back or delete was the latest key pressed; returning false leaves the key
     * unhandled.
     */
    @Override
    final
    public boolean keyDown(int keycode) {

        if (keycode == Input.Keys.BACK || keycode == Input.Keys.DEL) {
            backPressed = true;
        } else {
            backPressed = false;
        }
        return false;
    }

    @Override
    final
    public boolean keyUp(int keycode) {
        Gdx.app.log("keyUp" + backPressed, keycode + " " + Input.Keys.BACK);
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.DEL) {
            // A back release after another key was pressed is ignored, since keyDown cleared the
            // flag.
            if (!backPressed) {
                return false;
            }
            backPressed = false;
            if (levelScreen.isRunning()) {
                // The simulation is reset, stopped and unpaused, and host is told it is no longer
                // busy.
                levelScreen.reset();
                levelScreen.setRunning(false);
                levelScreen.paused = false;
                if (host != null) {
                    host.setBusy(false);
                }
            } else if (dialog.isPaused()) {
                dialog.setPaused(false);
            } else if (zoomedOut) {
                setZoom(1f);
                zoomedOut = false;
            } else {
                if (host != null && host.canGoBack()) {
                    host.goBack();
                } else {
                    Gdx.app.exit();
                }
            }
        }

        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            if (keycode == Input.Keys.B) {
                zoomedOut = true;
                fitZoomToLevel();
            }
            if (keycode == Input.Keys.O) {
                openDialog();
            }
            if (keycode == Input.Keys.C) {
                clearLevel();
            }
            if (keycode == Input.Keys.I) {
                buildMode = !buildMode;
            }
        }
        return false;
    }

    /**
     * Saves the layout and settings whenever the app is paused, then pauses a running simulation.
     * For each joint it writes end x and y, start x and y, length, angle, kind and the previous
     * and next indices, which loadState reads back in the same order. Failures are logged and the
     * stream closed, and settings are saved either way.
     */
    @Override
    final
    public void pause() {

        int levelNum = bonusLevel ? 25 : levelId;
        boolean useExternal = Settings.saveToSd;
        DataOutputStream output = null;
        try {
            // Same prefix switch as loadState, so both use the same file.
            if (saveMode == 1) {
                saveFilePrefix = "bridge_save_fb_";
            }
            if (useExternal) {
                FileHandle file = Gdx.files.external("bridgearchitect/" + saveFilePrefix + levelNum);
                // write(false) truncates, so the file holds only this save.
                output = new DataOutputStream(file.write(false));
            } else {
                output = host.openOutputStream(saveFilePrefix + levelNum);
            }
            if (saveMode == 1) {
                output.writeInt(1);
            }
            output.writeInt(joints.size());
            int i = 0;
            while (i < joints.size()) {
                Link link = joints.get(i);
                output.writeFloat(link.endX);
                output.writeFloat(link.endY);
                output.writeFloat(link.startX);
                output.writeFloat(link.startY);
                output.writeFloat(link.length);
                output.writeFloat(link.angle);
                // loadState passes the kind back into addBeam.
                output.writeInt(link.kind);
                // Neighbours become an index into joints: -1 for groundJoint, and -2 for null or
                // for a link no longer in joints.
                int prevIdx = link.previous != null ? indexOfJoint(link.previous) : -2;
                int nextIdx = link.next != null ? indexOfJoint(link.next) : -2;
                output.writeInt(prevIdx);
                output.writeInt(nextIdx);
                i++;
            }
            output.close();
        } catch (Exception e) {
            Gdx.app.log("Error", "Error while saving file " + saveFilePrefix + " " + e);
            StreamUtils.closeQuietly(output);
        }
        Settings.save();
        if (levelScreen.isRunning()) {
            levelScreen.pause();
        }
        Gdx.app.log("pause", "saving...");
    }

    /**
     * Position of target in joints by identity, -1 for groundJoint and -2 otherwise. The search is
     * linear, so a save with n joints makes on the order of n squared comparisons.
     */
    private int indexOfJoint(Link target) {
        int i = 0;
        while (i < joints.size()) {
            if (target == joints.get(i)) {
                return i;
            }
            i++;
        }
        if (target == groundJoint) {
            return -1;
        }
        return -2;
    }

    /**
     * Draws one frame. While the simulation runs, it updates and draws levelScreen and, after an
     * accepted tap, shows the loading text for a frame before finishing. Otherwise it draws the
     * board under the camera transform in layers: preview, intro, beams, markers, pins and labels
     * in one batch; grid lines, dots, level meshes, border and sketch with the line renderer; the
     * drag ring and optional angle gauge; then buttons and text, the vehicle summary when the
     * whole level is shown, and the open menu.
     */
    @Override
    final
    public void render() {
        // Truncated per frame, so a 16.7 ms frame adds 16.
        elapsedTime += (int) (Gdx.graphics.getDeltaTime() * 1000);
        GL10 gl = Gdx.app.getGraphics().getGL10();
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        if (levelScreen == null || levelScreen.isRunning() == false) {
            if (needsReset) {
                clearLevel();
            }
            // Everything is laid out in the virtual 720 by 480 space whatever the screen size.
            batch.getProjectionMatrix().setToOrtho2D(0, 0, 720, 480);
            batch.begin();
            batch.setColor(Color.WHITE);
            // The camera offset and scale go onto the fixed-function matrix instead of through
            // camera.update.
            gl.glTranslatef(camera.position.x, camera.position.y, 0);
            gl.glScalef(camera.zoom, camera.zoom, 1);
            if (dragBeam != null) {
                // Stretches the prefab texture so it repeats once per 240 units: a preview 120
                // wide shows half the region.
                if (prefabMode) {
                    dragBeam.setRegion(uvX, uvY, uvX + (dragBeam.getWidth() / 240f) * uvWidth, uvY + uvHeight);
                }
                // The shared sprite is flipped only when its flip does not yet match the direction.
                if ((Math.abs(dragBeam.getRotation()) >= 90f) != dragBeam.isFlipX()) {
                    dragBeam.flip(true, true);
                }
                dragBeam.draw(batch);
            }
            // On low-resolution devices the shared tiles read different rows of their texture
            // depending on whether the scale is below 1.
            if (lowResolution) {
                if (camera.zoom < 1f) {
                    trussTile.setRegion(0, 151f / 256f, 1, 164f / 256f);
                    truss2Tile.setRegion(0, 164f / 256f, 1f / 256f, 164.5f / 256f);
                } else {
                    trussTile.setRegion(0, 164f / 256f, 1, 176.5f / 256f);
                    truss2Tile.setRegion(0, 151f / 256f, 1, 164f / 256f);
                }
            }
            if (introPlaying && usedGirders > 9) {
                introPlaying = false;
            }
            if (introPlaying && intro != null) {
                TrainLayout introLayout = intro;
                Sprite girder = trussTile;
                // Progress runs at 1.3 steps a second and wraps at 14. At progress 4.5, step is 4
                // and frac is 0.6, so pieces 0 to 2 are drawn whole and piece 3 at 60 percent of
                // its width.
                introLayout.progress += Gdx.graphics.getDeltaTime() * 1.3f;
                introLayout.progress = introLayout.progress % 14;
                introLayout.step = (int) introLayout.progress;
                float frac = introLayout.progress % 1;
                frac = frac * 1.2f;
                if (frac > 1) {
                    frac = 1;
                }
                // With the cap at 12 and at most 11 pieces, progress from 12 to 14 shows the whole
                // layout before it starts again.
                if (introLayout.step > 11) {
                    introLayout.step = 12;
                }
                int piece = 0;
                while (piece < introLayout.step && piece < 11) {
                    int slot = introLayout.lookup[piece];
                    // trussTile is shared with placed beams, which set their own colour, size and
                    // position below before drawing.
                    girder.setColor(0.8f, 0, 0.1f, 1);
                    girder.setOrigin(0, 0);
                    if (piece < introLayout.step - 1) {
                        girder.setSize(introLayout.widths[slot], 10);
                    } else {
                        girder.setSize(introLayout.widths[slot] * frac, 10);
                    }
                    girder.setPosition(introLayout.xPositions[slot], introLayout.yPositions[slot] - 5);
                    girder.setRotation(introLayout.angles[slot]);
                    girder.draw(batch);
                    piece++;
                }
            }
            // drawColor is packed like backColor, with each channel divided by 256.
            float r = ((Settings.drawColor >> 16) & 0xff) / 256.f;
            float g = ((Settings.drawColor >> 8) & 0xff) / 256.f;
            float b = ((Settings.drawColor) & 0xff) / 256.f;
            for (Shape beam : beams) {
                // Prefab beams share one sprite, so the region is set from each beam's length just
                // before drawing. setRegion sets unflipped coordinates, so the flip after it
                // happens exactly once per draw.
                if (beam.sprite == prefabTile) {
                    prefabTile.setRegion(uvX, uvY, uvX + (beam.length / 240f) * uvWidth, uvY + uvHeight);
                    beam.sprite.flip(true, true);
                }
                beam.sprite.setColor(r, g, b, 1);
                // Every shape is placed from its own fields because several shapes draw with the
                // same sprite.
                beam.sprite.setOrigin(0, 0);
                beam.sprite.setPosition(beam.x, beam.y);
                beam.sprite.setRotation(beam.angle);
                beam.sprite.setSize(beam.length, beam.width);
                beam.sprite.draw(batch);
            }
            // Pins are drawn as 16 by 16 squares centred on the pin.
            for (Vector2 pin : pinPoints) {
                anchorTile.setColor(r, g, b, 1);
                anchorTile.setSize(16, 16);
                anchorTile.setPosition(pin.x - 8, pin.y - 8);
                anchorTile.draw(batch);
            }
            LevelMeshes fx = levelMeshes;
            font.setScale(0.45f);
            font.setColor(r, g, b, 0.95f);
            int l = 0;
            while (l < fx.labels.size()) {
                // Each label entry holds a position and the text; null entries are skipped.
                ArrayList entry = fx.labels.get(l);
                if (entry != null) {
                    Vector2 pos = (Vector2) entry.get(0);
                    String text = (String) entry.get(1);
                    font.drawMultiLine(batch, text, (int) pos.x, ((int) pos.y) + 10);
                }
                l++;
            }
            batch.end();

            float w = (float) levelWidth;
            float h = 480f;
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            float lineWidth = 1;
            // Grid step; below scale 1 it is forced to 40, the same as the dot spacing.
            int size = gridSize();

            if (camera.zoom < 1) {
                size = 40;
            }
            gl.glPushMatrix();
            // Vertical lines are centred on y 240 and span h, which grows to 480 / zoom below
            // scale 1.
            gl.glTranslatef(0, 240, 0);
            if (camera.zoom < 1) {
                h = 480 / camera.zoom;
            }
            float h_2 = h / 2;
            // Lines are drawn at multiples of size from index n to lim_y; below scale 1, n is
            // negative so lines also cover the area left of the origin.
            int lim_y = (int) (w / size);
            int n = 0;
            if (camera.zoom < 1) {
                n = -lim_y;
            }
            // Lines are thinner at scale 2 and twice as wide below scale 1.
            if (camera.zoom == 2f) {
                lineWidth = 0.714285714f;
            }
            if (camera.zoom < 1) {
                lineWidth = lineWidth * 2;
            }
            // vertical grid lines, every second one thinner on the fine grid
            for (int i = n; i <= lim_y; i++) {
                float lw = lineWidth;
                if (size == 20) {
                    if (i % 2 != 0) {
                        lw = lineWidth / 2;
                    }
                }
                gl.glPushMatrix();
                gl.glTranslatef(size * i, 0, 0);
                // Each line is a strip of three bands: alpha 0.2 across the middle 2 * lw, fading
                // to 0 at 2 * lw on each side.
                lineRenderer.begin(GL10.GL_TRIANGLE_STRIP);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0);
                lineRenderer.vertex(-lw - lw, -h_2, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0);
                lineRenderer.vertex(-lw - lw, h_2, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0.2f);
                lineRenderer.vertex(-lw, -h_2, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0.2f);
                lineRenderer.vertex(-lw, h_2, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0.2f);
                lineRenderer.vertex(lw, -h_2, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0.2f);
                lineRenderer.vertex(lw, h_2, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0);
                lineRenderer.vertex(lw + lw, -h_2, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0);
                lineRenderer.vertex(lw + lw, h_2, 0);
                lineRenderer.end();
                gl.glPopMatrix();
            }
            gl.glPopMatrix();
            gl.glPushMatrix();
            float w_2 = w / 2;
            // Horizontal lines span the full width and are centred on w / 2.
            lim_y = (int) (h / size);
            gl.glTranslatef(w_2, 0, 0);
            // horizontal grid lines
            for (int i = n; i <= lim_y; i++) {
                float lw = lineWidth;
                if (size == 20) {
                    if (i % 2 != 0) {
                        lw = lineWidth / 2;
                    }
                }
                gl.glPushMatrix();
                gl.glTranslatef(0, size * i, 0);
                lineRenderer.begin(GL10.GL_TRIANGLE_STRIP);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0);
                lineRenderer.vertex(-w_2, -lw - lw, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0);
                lineRenderer.vertex(w_2, -lw - lw, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0.2f);
                lineRenderer.vertex(-w_2, -lw, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0.2f);
                lineRenderer.vertex(w_2, -lw, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0.2f);
                lineRenderer.vertex(-w_2, lw, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0.2f);
                lineRenderer.vertex(w_2, lw, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0);
                lineRenderer.vertex(-w_2, lw + lw, 0);
                lineRenderer.color(0.8f, 0.8f, 0.8f, 0);
                lineRenderer.vertex(w_2, lw + lw, 0);
                lineRenderer.end();
                gl.glPopMatrix();
            }
            gl.glPopMatrix();
            gl.glPushMatrix();
            // Dots mark every 40 units whatever the grid step; the strict < leaves out the last
            // row and column.
            int lim_x = (int) (w / 40);
            lim_y = (int) (h / 40);
            n = 0;
            if (camera.zoom < 1) {
                n = -lim_y;
            }
            // dots on the coarse grid crossings
            for (int i = n; i < lim_y; i++) {
                for (int j = 0; j < lim_x; j++) {
                    lineRenderer.begin(GL10.GL_TRIANGLE_STRIP);
                    lineRenderer.color(0.8f, 0.8f, 0.8f, 0.6f);
                    lineRenderer.vertex(-2 + (j * 40), -2 + (i * 40), 0);
                    lineRenderer.color(0.8f, 0.8f, 0.8f, 0.6f);
                    lineRenderer.vertex(-2 + (j * 40), 2 + (i * 40), 0);
                    lineRenderer.color(0.8f, 0.8f, 0.8f, 0.6f);
                    lineRenderer.vertex(2 + (j * 40), -2 + (i * 40), 0);
                    lineRenderer.color(0.8f, 0.8f, 0.8f, 0.6f);
                    lineRenderer.vertex(2 + (j * 40), 2 + (i * 40), 0);
                    lineRenderer.end();
                }
            }
            gl.glPopMatrix();
            Gdx.gl.glDisable(GL10.GL_BLEND);
            ImmediateModeRenderer10 lines = lineRenderer;
            // Screen pixels per level unit, so the border is about 2 level units thick on screen.
            float viewScale = camera.zoom * 1 * Gdx.graphics.getWidth() / 720f;
            Gdx.gl.glEnable(GL10.GL_BLEND);
            int m = 0;
            while (m < fx.meshes.size()) {
                Mesh mesh = fx.meshes.get(m);
                Axle axle = fx.styles.get(m);
                if (mesh != null) {
                    // styles runs parallel to meshes and picks triangles or a strip for each mesh.
                    if (axle.hasSpecialFlag()) {
                        mesh.render(GL10.GL_TRIANGLES);
                    } else {
                        mesh.render(GL10.GL_TRIANGLE_STRIP);
                    }
                }
                m++;
            }
            if (fx.lineMesh != null) {
                fx.lineMesh.render(GL10.GL_TRIANGLES);
            }
            if (fx.segmentMesh != null) {
                fx.segmentMesh.render(GL10.GL_TRIANGLES);
            }
            Gdx.gl.glDisable(GL10.GL_BLEND);
            // level border
            Gdx.gl10.glLineWidth(2 * viewScale);
            // Closed rectangle around the level, from 0 to w across and 0 to 480 up.
            lines.begin(GL10.GL_LINE_STRIP);
            lines.color(1, 1, 1, 1f);
            lines.vertex(0, 0, 0);
            lines.color(1, 1, 1, 1f);
            lines.vertex(0, 480, 0);
            lines.color(1, 1, 1, 1f);
            lines.vertex(w, 480, 0);
            lines.color(1, 1, 1, 1f);
            lines.vertex(w, 0, 0);
            lines.color(1, 1, 1, 1f);
            lines.vertex(0, 0, 0);
            lines.end();
            Gdx.gl10.glLineWidth(1);
            ImmediateModeRenderer10 draw = lineRenderer;
            ArrayList<Vector2> sketch = sketchPoints;
            if (sketch.size() > 0) {
                gl.glPushMatrix();
                gl.glTranslatef(0, 0, 0);
                gl.glLineWidth(3);
                draw.begin(GL10.GL_LINE_STRIP);
                Vector2 point = sketch.get(0);
                draw.color(1, 1, 0, 1);
                draw.vertex(point.x, point.y, 0);
                // inner points are smoothed with their neighbours
                int s = 1;
                while (s < sketch.size() - 1) {
                    Vector2 prev = sketch.get(s - 1);
                    Vector2 mid = sketch.get(s);
                    Vector2 next = sketch.get(s + 1);
                    draw.color(1, 1, 0, 1);
                    // Example: with neighbours at (0,0) and (30,30), a point at (30,0) is drawn at
                    // (20,10).
                    draw.vertex((prev.x + mid.x + next.x) / 3f, (prev.y + mid.y + next.y) / 3f, 0);
                    s++;
                }
                point = sketch.get(sketch.size() - 1);
                draw.color(1, 1, 0, 1);
                draw.vertex(point.x, point.y, 0);
                draw.end();
                gl.glLineWidth(1);
                gl.glPopMatrix();
            }
            if (Settings.viewfinder) {
                // Tilt pans the view at 20 units a second per unit of accelerometer reading.
                panCamera(-Gdx.input.getAccelerometerY() * Gdx.graphics.getDeltaTime() * 20, -Gdx.input.getAccelerometerX() * Gdx.graphics.getDeltaTime() * 20);
            }
            if (dragBeam != null) {
                // Twenty marks at 18 degree steps ring the drag point. Radius 200 / zoom keeps the
                // ring the same size on screen: at scale 1 the marks sit 100 units out and are 10
                // by 25 units.
                float radius = 200f / camera.zoom;
                Color color = dragBeam.getColor();
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                gl.glPushMatrix();
                float diskR = radius / 16f;
                gl.glTranslatef(dragX, dragY, 0);
                int s = 0;
                while (s < 20) {
                    gl.glPushMatrix();
                    gl.glRotatef(s * 18, 0, 0, 1);
                    gl.glTranslatef(radius / 2, 0, 0);
                    lines.begin(GL10.GL_TRIANGLE_FAN);
                    lines.color(color.r, color.g, color.b, 0.2f);
                    lines.vertex(-5, -diskR, 0);
                    lines.color(color.r, color.g, color.b, 0.2f);
                    lines.vertex(-5, diskR, 0);
                    lines.color(color.r, color.g, color.b, 0.2f);
                    lines.vertex(5, diskR, 0);
                    lines.color(0.8f, 0.8f, 0.8f, 0.2f);
                    lines.vertex(5, -diskR, 0);
                    lines.end();
                    gl.glPopMatrix();
                    s++;
                }
                gl.glPopMatrix();
                Gdx.gl.glDisable(GL10.GL_BLEND);
            }
            if (Settings.drawingInfo) {
                if (dragBeam != null) {
                    float argY = anchorY - dragY;
                    float argX = anchorX - dragX;
                    Color color = highlightColor;
                    gl.glEnable(GL10.GL_BLEND);
                    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    gl.glPushMatrix();
                    // The gauge ignores the camera: it uses the identity matrix and a fixed spot
                    // at 200, 390.
                    gl.glLoadIdentity();
                    gl.glTranslatef(200, 390, 0);
                    int angleDeg = (int) (LevelGeometry.relativeAngle(argX, argY) / Math.PI * 180);
                    // 50 spokes per full turn, so 90 degrees gives 12.
                    int drawAngle = angleDeg * 50 / 360;
                    int turnDir = angleDeg < 0 ? -1 : 1;
                    float radius = 150f;
                    int spokes = Math.abs(drawAngle);
                    Primitives.drawSpokes(gl, lines, spokes, turnDir, radius, color, false);
                    radius = 75f;
                    Primitives.drawSpokes(gl, lines, spokes, turnDir, radius, color, true);
                    float barOffset = 30f;
                    if (angleDeg != 0) {
                        Primitives.drawBar(gl, lines, 0, barOffset, turnDir, color);
                        Primitives.drawBar(gl, lines, 0, -barOffset, turnDir, color);
                        Primitives.drawBar(gl, lines, angleDeg, -barOffset, -turnDir, color);
                        Primitives.drawBar(gl, lines, angleDeg, barOffset, -turnDir, color);
                    }
                    Primitives.drawBeam(gl, lines, 0, 75f, 0, color);
                    radius = 75f;
                    Primitives.drawBeam(gl, lines, 0, radius, 0, color);
                    Primitives.drawBeam(gl, lines, angleDeg, 47.5f, 37.5f, color);
                    gl.glPopMatrix();
                    Gdx.gl.glDisable(GL10.GL_BLEND);
                }
            }
            batch.begin();
            undoButton.draw(batch);
            zoomOutButton.draw(batch);
            zoomInButton.draw(batch);
            if (buildMode) {
                // Tool buttons appear only when the level budgets that tool, and the alternate
                // flag chooses the variant sprite.
                if (levelConfig.ropeCount > 0) {
                    if (ropeAlternate) {
                        rope2Button.draw(batch);
                    } else {
                        ropeButton.draw(batch);
                    }
                }
                if (levelConfig.girderCount > 0) {
                    if (girderAlternate) {
                        girder2Button.draw(batch);
                    } else {
                        girderButton.draw(batch);
                    }
                }
                if (levelConfig.prefabCount > 0) {
                    prefabToggle.draw(batch);
                }
                playButton.draw(batch);
                deleteButton.draw(batch);
                magnetButton.draw(batch);
            } else {
                plusButton.draw(batch);
            }
            menuButton.draw(batch);
            font.setColor(Color.WHITE);
            font.setScale(0.8f);
            if (cursorGridX != -1) {
                // Readout in grid steps: x 360 on a 20 grid shows 18.
                font.draw(batch, (cursorGridX / gridSize()) + "," + (cursorGridY / gridSize()), 100, 460);
            }
            font.setScale(1f);
            // The used and allowed counts for the active tool share one spot.
            if (zoomedOut == false) {
                if (girderAllowed) {
                    font.draw(batch, usedGirders + "/" + levelConfig.girderCount, 360, 460);
                }
                if (ropeAllowed) {
                    font.draw(batch, usedRopes + "/" + levelConfig.ropeCount, 360, 460);
                }
                if (prefabMode) {
                    font.draw(batch, usedPrefabs + "/" + levelConfig.prefabCount, 360, 460);
                }
            }
            if (showSimHint) {
                font.setScale(0.8f);
                font.setColor(0.8f, 0, 0.1f, 1);
                font.draw(batch, host.getResourceString(R.string.SPSimulation), 80, 460);
                BitmapFont.TextBounds hintBounds = font.getBounds(host.getResourceString(R.string.SPUndo));
                font.draw(batch, host.getResourceString(R.string.SPUndo), 640 - hintBounds.width, 60);
                BitmapFont.TextBounds hint2Bounds = font.getBounds(host.getResourceString(R.string.SPDelete));
                font.draw(batch, host.getResourceString(R.string.SPDelete), 640 - hint2Bounds.width - 40, 460);
                font.draw(batch, host.getResourceString(R.string.SPZoomInOut), 80, 74);
                font.draw(batch, host.getResourceString(R.string.SPMagneticHook), 80, 354);
            }
            if (cableHintShown) {
                font.setScale(0.8f);
                font.setColor(0.8f, 0, 0.1f, 1);
                BitmapFont.TextBounds hint3Bounds = font.getMultiLineBounds(host.getResourceString(R.string.SPSwitchCable));
                font.drawMultiLine(batch, host.getResourceString(R.string.SPSwitchCable), 650 - hint3Bounds.width, 275);
            }
            if (girderHintShown) {
                font.setScale(0.8f);
                font.setColor(0.8f, 0, 0.1f, 1);
                BitmapFont.TextBounds hint4Bounds = font.getMultiLineBounds(host.getResourceString(R.string.SPSwitchGirder));
                font.drawMultiLine(batch, host.getResourceString(R.string.SPSwitchGirder), 650 - hint4Bounds.width, 375);
            }
            font.setColor(1, 1, 1, 1);
            font.setScale(0.8f);
            // number of segments a long horizontal girder will be split into
            if (girderAllowed && dragBeam != null && dragBeam.getWidth() > maxSegment && (dragBeam.getRotation() == 0 || dragBeam.getRotation() == -180)) {
                // Rounds up: width 300 gives (300 + 119) / 120 = 3 pieces.
                int segCount = (int) ((dragBeam.getWidth() + maxSegment - 1) / maxSegment);
                float dx = dragBeam.getX();
                float hw = dragBeam.getWidth() / 2;
                String text = segCount + "X";
                float hx = dragBeam.getRotation() == 0 ? 1 : -1;
                // The text sits at the preview's midpoint, converted to screen space with the same
                // scale and offset the board uses.
                font.draw(batch, text, (hx * hw + dx) * camera.zoom + camera.position.x, dragBeam.getY() * camera.zoom + camera.position.y - 6);
            }
            if (Settings.drawingInfo) {
                if (dragBeam != null) {
                    font.setColor(1, 0.85f, 0.2f, 1);
                    float dy = anchorY - dragY;
                    float dx = anchorX - dragX;
                    int angleDeg = (int) (LevelGeometry.relativeAngle(dx, dy) / Math.PI * 180);
                    // Length in grid steps times 10, printed with one decimal: 50 units on a 20
                    // grid gives 25, shown as L = 2.5.
                    float length = (float) Math.sqrt((dx * dx) + (dy * dy)) / gridSize() * 10;
                    String lengthText = "L = " + ((int) length / 10) + "." + ((int) (length % 10));
                    font.draw(batch, lengthText, 175, 390);
                    String angleText = angleDeg + "" + '~';
                    BitmapFont.TextBounds angleBounds = font.getBounds(angleText);
                    // The angle label sits 75 units out along half the angle.
                    font.draw(batch, angleText, 205 - angleBounds.width / 2 + (float) Math.cos(angleDeg / 360f * Math.PI) * 75f, (float) Math.sin(angleDeg / 360f * Math.PI) * 75f + 400);
                }
            }
            batch.end();
            if (zoomedOut) {

                vehicleSummary.render(gl, batch);
            }

            // While paused, the menu is drawn over the board each frame, with OptionsMenu.reset
            // run first on every such frame.
            if (dialog != null && dialog.isPaused()) {
                OptionsMenu.reset();
                dialog.render();
            }
        } else {
            // Simulation branch; the editor is not drawn.
            levelScreen.update(Gdx.app);
            levelScreen.render(Gdx.app);
            if (showLoading) {
                batch.getProjectionMatrix().setToOrtho2D(0, 0, 720, 480);
                batch.begin();
                font.setColor(0.992f, 0.823f, 0.152f, 1);
                font.setScale(0.9f);
                BitmapFont.TextBounds loadingBounds = font.getBounds(host.getResourceString(R.string.Loading));
                font.draw(batch, host.getResourceString(R.string.Loading), 640 - loadingBounds.width, 55);
                batch.end();
                // exit only after the loading text has been drawn once
                if (loadingTicks) {
                    loadingTicks = false;
                    showLoading = false;
                    if (host != null) {
                        host.finishGame();
                    }
                    Gdx.app.exit();
                } else {
                    loadingTicks = true;
                }
            }
        }
    }

    /**
     * Keeps the virtual 720 by 480 projection; the screen size enters only through screenToWorldX
     * and screenToWorldY.
     */
    @Override
    final
    public void resize(int width, int height) {
        batch.getProjectionMatrix().setToOrtho2D(0, 0, 720, 480);
    }

    /**
     * Reloads settings and reapplies the clear colour so a backColor changed while paused takes
     * effect.
     */
    @Override
    final
    public void resume() {
        Gdx.app.log("resume", "");
        Settings.load();
        float r = (Settings.backColor >> 16) & 0xff;
        float g = (Settings.backColor >> 8) & 0xff;
        float b = (Settings.backColor) & 0xff;
        Gdx.app.getGraphics().getGL10().glClearColor(r / 256, g / 256, b / 256, 1f);
    }

    /**
     * Leaves the fitted view first, so the board is back at scale 1 when the menu closes.
     */
    public final void openDialog() {
        if (dialog == null) {
            return;
        }
        if (zoomedOut) {
            setZoom(1f);
            zoomedOut = false;
        }
        dialog.setPaused(true);
    }

    /**
     * Turns a screen position into snapped level coordinates for the readout, undoing the camera
     * offset and scale. Example at scale 1 with offset -100 and a 20 grid: virtual x 250 becomes
     * level 350, which rounds to 360.
     */
    public final void updateCursor(float x, float y) {
        if (x == -1) {
            cursorGridX = -1;
            return;
        }
        int sx = (int) x;
        int sy = (int) y;
        float screenX = screenToWorldX(sx);
        float screenY = screenToWorldY(sy);
        screenX = (int) screenX;
        screenY = (int) screenY;
        screenX = (screenX - camera.position.x) / camera.zoom;
        screenY = (screenY - camera.position.y) / camera.zoom;
        cursorGridX = (int) snapToGrid(screenX);
        cursorGridY = (int) snapToGrid(screenY);
    }

    /**
     * True when a beam between the points is too long for the active tool. Girder slopes near 3:2
     * or 2:3 are allowed up to 159, and a long horizontal on the deck row is never blocked because
     * placeBeamChain splits it. Otherwise girders allow gridSize() - 1 + 120, ropes 960 and
     * prefabs 240.
     */
    private boolean isBlockedSegment(float fromX, float fromY, float toX, float toY) {
        float rawDx = fromX - toX;
        float rawDy = fromY - toY;
        Vector2 delta = new Vector2(rawDx, rawDy);
        float adx = Math.abs(delta.x);
        float ady = Math.abs(delta.y);
        if (ady != 0) {
            float span = adx / ady;
            // Example: dx 120 and dy 80 give a ratio of 1.5, inside the first band, and a length
            // of about 144, which passes.
            boolean diagonal = span > 1.33 && span < 1.8 || span > 0.55 && span < 0.75;
            if (girderAllowed && diagonal) {
                // This test comes before the horizontal one, so a slope inside a band is judged
                // against 159 even when it would also count as a deck row span.
                return delta.len() > 159;
            }
        }
        if (isAlignedHorizontal(fromX, fromY, toX, toY)) {
            return false;
        }
        // On a 20 grid the limit is 139, and on a 40 grid it is 159.
        if (girderAllowed && delta.len() > gridSize() - 1 + maxSegment) {
            return true;
        }
        if (ropeAllowed && delta.len() > maxLength) {
            return true;
        }
        if (prefabMode && delta.len() > 240) {
            return true;
        }
        return false;
    }

    /**
     * Applies only to prefab pieces, which must have both ends on the deck row; with other tools
     * it never blocks.
     */
    private boolean isBlockedByRope(float startY, float endY) {
        if (prefabMode) {
            return startY != startPoint.y || endY != startPoint.y;
        }
        return false;
    }

    /**
     * A kind 3 or kind 4 beam needs two free units. With girderCount 5 and 4 girders used, kind 0 is
     * allowed but kind 3 is not.
     */
    private boolean canAfford(int kind) {
        if (kind == 0 && usedGirders < levelConfig.girderCount) {
            return true;
        }
        if (kind == 1 && usedRopes < levelConfig.ropeCount) {
            return true;
        }
        if (kind == 2 && usedPrefabs < levelConfig.prefabCount) {
            return true;
        }
        // The limit is girderCount - 1 because consumeBudget adds 2 for this kind.
        if (kind == 3 && usedGirders < levelConfig.girderCount - 1) {
            return true;
        }
        if (kind == 4 && usedRopes < levelConfig.ropeCount - 1) {
            return true;
        }
        // Kinds outside 0 to 4 are never affordable.
        return false;
    }

    /**
     * Rounds to the nearest multiple of the grid step, with halves going up: on a 20 grid, 29
     * gives 20, 30 gives 40 and -30 gives -20.
     */
    private float snapToGrid(float value) {
        int size = gridSize();
        return size * Math.round(value / size);
    }

    /**
     * True for a girder drag that starts exactly on the deck row, stays within 80 units vertically
     * and reaches more than 120 sideways. Callers then flatten the end onto the row and build the
     * span with placeBeamChain.
     */
    private boolean isAlignedHorizontal(float fromX, float fromY, float toX, float toY) {
        return startPoint != null && girderAllowed && fromY == startPoint.y && Math.abs(fromY - toY) < 80 && Math.abs(fromX - toX) > maxSegment;
    }

    /**
     * Maps pixels to the 720-wide virtual space: on a 1440-wide screen, pixel 720 maps to 360.
     */
    private static float screenToWorldX(int screenX) {
        return screenX / ((float) Gdx.graphics.getWidth() / 720f);
    }

    /**
     * Also flips y, since touches count from the top: on a 960-high screen, pixel 0 maps to 480.
     */
    private static float screenToWorldY(int screenY) {
        return (Gdx.graphics.getHeight() - screenY) / ((float) Gdx.graphics.getHeight() / 480f);
    }

    /**
     * Integer step of 40 / Settings.gridSize at scale 1 or more (20 for a setting of 2), and 40
     * below scale 1.
     */
    private int gridSize() {
        int tight = 40 / Settings.gridSize;
        return camera.zoom < 1f ? 40 : tight;
    }

    private static float distance(float fromX, float fromY, float toX, float toY) {
        return (float) Math.sqrt((fromX - toX) * (fromX - toX) + (fromY - toY) * (fromY - toY));
    }

    /**
     * Widths by kind: 0 gives 10, 1 gives 5, 2 gives 45, 3 gives 11, 4 gives 7, and anything else
     * 10.
     */
    private static int beamWidthFor(int kind) {
        return kind == 1 ? 5 : (kind == 2 ? 45 : (kind == 3 ? 11 : (kind == 4 ? 7 : 10)));
    }

    /**
     * Snapped end point for a drag from the anchor toward the cursor: the direction is kept, the
     * length is limited by tool, and anchor plus direction times limit is rounded to the grid.
     * Example on a 20 grid with the anchor at (0,0) and the cursor at (200,120): the ratio 1.67
     * gives limit 145, the unit direction (0.857,0.514) gives (124.3,74.6), and snapping yields
     * (120,80).
     */
    private Vector2 computeDragTarget(float cursorX, float cursorY) {
        Vector2 drag = new Vector2(cursorX - anchorX, cursorY - anchorY);
        float dragLen = drag.len();
        float limit = maxSegment;
        // For girder drags longer than 120, a 40 grid caps the length at 120, a 20 grid uses 120
        // or a slope limit, and other grid steps pass the length through.
        if (girderAllowed && dragLen > maxSegment) {
            if (gridSize() == 40) {
                dragLen = maxSegment;
            }
            if (gridSize() == 20) {
                // on the fine grid some diagonal slopes get a longer limit
                float dx = Math.abs(drag.x);
                float dy = Math.abs(drag.y);
                if (dy != 0) {
                    float ratio = dx / dy;
                    if (ratio > 1.33 && ratio < 1.8) {
                        limit = 145;
                    } else if (ratio > 1.8 && ratio < 2.5) {
                        limit = 135;
                    } else if ((ratio > 0.55 && ratio < 0.75)) {
                        limit = 145;
                    } else if ((ratio > 0.38 && ratio < 0.55)) {
                        limit = 135;
                    }
                }
            } else {
                limit = dragLen;
            }
        } else {
            limit = dragLen;
        }
        if (ropeAllowed && limit > maxLength) {
            limit = maxLength;
        }
        if (prefabMode && limit > 240) {
            limit = 240;
        }
        // A zero drag stays zero through nor, so the result is the snapped anchor.
        drag = drag.nor();
        drag.x = snapToGrid(anchorX + (drag.x * limit));
        drag.y = snapToGrid(anchorY + (limit * drag.y));
        return drag;
    }

    /**
     * Moves the view in virtual units and does nothing below scale 1. Each axis moves only if the
     * new offset stays inside its limits; otherwise that axis stays put instead of clamping. The
     * step is floored, so 2.7 moves by 2 and -2.7 by -3.
     */
    private void panCamera(float dx, float dy) {
        float zoom = camera.zoom;
        if (camera.zoom < 1) {
            return;
        }
        float minX = -((zoom * levelWidth) - 720f);
        if (cameraY - dy >= -((480f * zoom) - 480f)) {
            if (cameraY - dy <= 0) {
                cameraY -= (int) Math.floor(dy);
            }
        }
        if (cameraX - dx >= minX) {
            if (cameraX - dx <= 0) {
                cameraX -= (int) Math.floor(dx);
            }
        }
        camera.position.x = cameraX;
        camera.position.y = cameraY;
    }

    /**
     * Deletes the joint whose segment passes closest to the touch if it lies within 40 units,
     * refunds its budget and records it for undo.
     */
    private boolean deleteJointAt(int touchX, int touchY) {
        boolean removed = false;
        Link nearest = null;
        float bestDist = 10000f;
        int i = 0;
        while (i < joints.size()) {
            Link link = joints.get(i);
            float dist = LevelGeometry.distanceToSegment(touchX, touchY, link.endX, link.endY, link.startX, link.startY);
            if (dist < bestDist) {
                nearest = link;
                bestDist = dist;
            }
            i++;
        }
        if (nearest != null && bestDist <= 40) {
            // Taking it out of joints first keeps removeJoint's repair from choosing the deleted
            // beam as a new neighbour.
            joints.remove(nearest);
            removeJoint(nearest);
            consumeBudget(nearest.kind, -1);
            history.add(new TrackPosition(nearest, 0));
            removed = true;
        }
        return removed;
    }

    // kinds 3 and 4 count double against their budget
    private static void consumeBudget(int kind, int count) {
        // A negative count refunds.
        if (kind == 0) {
            usedGirders += count;
        }
        if (kind == 1) {
            usedRopes += count;
        }
        if (kind == 2) {
            usedPrefabs += count;
        }
        if (kind == 3) {
            usedGirders += count * 2;
        }
        if (kind == 4) {
            usedRopes += count * 2;
        }
    }

    /**
     * A 10 by 10 square centred on the point, added to beams so it is drawn and removed with its
     * beam.
     */
    private Shape createAnchorMarker(float x, float y) {
        Shape marker = new Shape(x - 5, y - 5, 10, 10, anchorTile);
        marker.sprite.setColor(0.6f, 0.6f, 0.8f, 1);
        beams.add(marker);
        return marker;
    }

    /**
     * Fits the level width to 720 and centres it vertically: levelWidth 1440 gives scale 0.5, x
     * offset 0 and y offset 120. cameraX and cameraY are left alone, so setZoom later restores the
     * previous pan.
     */
    private void fitZoomToLevel() {
        float zoom = 720f / levelWidth;
        camera.position.x = -((levelWidth * zoom) - 720f) / 2f;
        camera.position.y = ((float) 480 - (480 * zoom)) / 2f;
        camera.zoom = zoom;
    }

    private void placeEnabledButton(Sprite sprite, int index, float x, float y) {
        placeButton(sprite, index, x, y, true);
    }

    /**
     * Stores the position and flag so buttonAt can hit-test the sprite.
     */
    private void placeButton(Sprite sprite, int index, float x, float y, boolean enabled) {
        sprite.setPosition(x, y);
        buttonPositions[index * 2] = (int) x;
        buttonPositions[(index * 2) + 1] = (int) y;
        buttonEnabled[index] = enabled;
    }

    /**
     * Removes the beam's three shapes and repoints any joint that used it as a neighbour; callers
     * take it out of joints themselves.
     */
    private void removeJoint(Link removed) {
        beams.remove(removed.startMarker);
        beams.remove(removed.endMarker);
        beams.remove(removed.beamShape);
        int i = 0;
        while (i < joints.size()) {
            Link other = joints.get(i);
            if (other.previous == removed) {
                // previous belongs to a joint's start point and next to its end point, so each
                // replacement is searched at that point.
                other.previous = findReplacementNeighbor(other, other.start);
            }
            if (other.next == removed) {
                other.next = findReplacementNeighbor(other, other.end);
            }
            i++;
        }
    }

    /**
     * After undo rebuilds a deleted beam, older added entries for it are pointed at the new link,
     * so a later undo removes the rebuilt one.
     */
    private void replaceJoint(Link oldLink, Link newLink) {
        int i = 0;
        while (i < history.size()) {
            TrackPosition entry = history.get(i);
            if (entry.link == oldLink && entry.action == 1) {
                entry.link = newLink;
            }
            i++;
        }
    }

    /**
     * Returns groundJoint for a pin within 15 units, otherwise the first joint with an end or
     * start within 15 (whose categoryA is set to 0), otherwise null.
     */
    private Link findJointAt(float x, float y) {
        Link found = jointNear(x, y, 15);
        if (found == null) {
            int i = 0;
            while (i < joints.size()) {
                Link link = joints.get(i);
                if (distance(link.endX, link.endY, x, y) < 15) {
                    found = link;
                    found.categoryA = 0;
                    return found;
                }
                if (distance(link.startX, link.startY, x, y) < 15) {
                    found = link;
                    found.categoryA = 0;
                    return found;
                }
                i++;
            }
            found = null;
        }
        return found;
    }

    /**
     * Kind for the active tool: ropes give 1 or 4, prefab 2, and otherwise 0, or 3 with the girder
     * variant. The rope variant check comes last and overrides the others.
     */
    private int currentBeamType() {
        int kind = ropeAllowed ? 1 : 0;
        if (prefabMode) {
            kind = 2;
        }
        if (kind == 0 && girderAlternate) {
            kind = 3;
        }
        if (ropeAllowed && ropeAlternate) {
            kind = 4;
        }
        return kind;
    }

    /**
     * Empties the board: shapes, joints, history, sketch and the three counters.
     */
    private void clearLevel() {
        needsReset = false;
        int i = 0;
        while (i < joints.size()) {
            removeJoint(joints.get(i));
            i++;
        }
        usedGirders = 0;
        usedRopes = 0;
        usedPrefabs = 0;
        joints.clear();
        history.clear();
        beams.clear();
        sketchPoints.clear();
    }

    /**
     * Starts a beam drag when a board touch lands within 40 units of a pin or beam end: the snap
     * point becomes the anchor and dragStep becomes 1. The open menu, a running simulation and the
     * fitted view take the touch first. Returns true for taps on buttons and false for board taps.
     */
    @Override
    final
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if (!inputReady) {
            return false;
        }
        int x = (int) screenToWorldX(screenX);
        int y = (int) screenToWorldY(screenY);
        if (dialog.isPaused()) {
            return OptionsMenu.isEnabled();
        }
        boolean consumed = true;
        if (levelScreen.isRunning()) {
            return levelScreen.setLastX(x);
        }
        if (zoomedOut) {
            return consumed;
        }
        // Board coordinates, with the camera offset removed and the scale undone.
        float gridX = (x - camera.position.x) / camera.zoom;
        float gridY = (y - camera.position.y) / camera.zoom;
        // Reference point for panning in touchDragged.
        touchStartX = x;
        touchStartY = y;
        if (buttonAt(x, y) == -1) {
            if (dragStep == 0 && !deleteMode) {
                Vector2 snap = new Vector2();
                pressedJoint = findSnapJoint(gridX, gridY, snap, -1, -1, 40);
                if (pressedJoint != null) {
                    anchorX = snap.x;
                    anchorY = snap.y;
                    dragStep++;
                }
            }
            // A new touch releases the magnet hold.
            if (magnetEnabled) {
                magnetLocked = false;
            }
            consumed = false;
        }
        return consumed;
    }

    /**
     * Pans the view or, while dragStep is 1, updates the preview. The end is snapped to a pin or
     * beam end within 20 units when allowed, otherwise held by the magnet, otherwise computed from
     * the cursor. The sprite is then sized, rotated and coloured by the same rules touchUp
     * applies.
     */
    @Override
    final
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (!inputReady) {
            return false;
        }
        int x = (int) screenToWorldX(screenX);
        int y = (int) screenToWorldY(screenY);
        if (dialog.isPaused()) {
            return dialog.handleTouchPartial(x, y);
        }
        if (levelScreen.isRunning()) {
            return levelScreen.onDrag(x);
        }
        boolean consumed = true;
        if (zoomedOut) {
            return consumed;
        }
        float gridX = (x - camera.position.x) / camera.zoom;
        float gridY = (y - camera.position.y) / camera.zoom;
        float dx = x - touchStartX;
        float dy = y - touchStartY;
        consumed = false;
        // The reference point moves after each pan, so each event pans only by the new motion, and
        // panCamera(-dx, -dy) makes the board follow the finger.
        if (dragStep != 1 && (dx != 0 || dy != 0)) {
            panCamera(-dx, -dy);
            touchStartX = x;
            touchStartY = y;
        }
        if (dragStep == 1) {
            float cursorX = snapToGrid(gridX);
            float cursorY = snapToGrid(gridY);
            Vector2 target;
            // A deck row span keeps the cursor's x, with no length limit, and only flattens y onto
            // the anchor row.
            if (isAlignedHorizontal(anchorX, anchorY, cursorX, cursorY)) {

                cursorY = anchorY;
            } else {
                target = computeDragTarget(gridX, gridY);
                cursorX = target.x;
                cursorY = target.y;
            }
            Vector2 snap = new Vector2();
            Link target1 = findSnapJoint(gridX, gridY, snap, anchorX, anchorY, 20);
            // The last clause amounts to a deck row span whose snap point is off the anchor's row;
            // in all three cases the computed end stays.
            if (target1 == null || isBlockedSegment(anchorX, anchorY, snap.x, snap.y) || (isAlignedHorizontal(anchorX, anchorY, cursorX, cursorY) && (isAlignedHorizontal(anchorX, anchorY, cursorX, cursorY) == false || snap.y != anchorY))) {
                if (magnetEnabled) {
                    // The hold lasts while the cursor stays within 50 units, and moving further
                    // releases it.
                    if (magnetLocked && distance(magnetX, magnetY, cursorX, cursorY) < 50) {
                        cursorY = magnetY;
                        cursorX = magnetX;
                    } else {
                        magnetLocked = false;
                    }
                }
            } else {
                cursorX = snap.x;
                cursorY = snap.y;
                // remember the snapped point so the magnet can hold it
                if (magnetEnabled) {
                    magnetX = cursorX;
                    magnetY = cursorY;
                    magnetLocked = true;
                }
            }
            dragX = cursorX;
            dragY = cursorY;
            float startX = anchorX;
            float startY = anchorY;
            float endX = cursorX;
            float endY = cursorY;
            if (endX != startX || endY != startY) {
                int kind = currentBeamType();
                int width = beamWidthFor(kind);
                Vector2 delta = new Vector2(startX - endX, startY - endY);
                Vector2 offset = new Vector2();
                offset.x = delta.y;
                offset.y = -delta.x;
                offset = offset.nor();
                offset.mul(width / 2);
                // The preview angle comes from LevelGeometry.relativeAngle, not the angleBetween
                // used by addBeam.
                double angle = LevelGeometry.relativeAngle(delta.x, delta.y) / Math.PI * 180;
                if (dragBeam == null) {
                    if (prefabMode == false) {
                        // The first preview frame picks a shared sprite by kind and sets its
                        // position, angle and origin; later frames also resize it.
                        dragBeam = girderPreview;
                        if (kind == 3 || kind == 4) {
                            dragBeam = girder2Preview;
                        }
                    } else {
                        dragBeam = prefabPreview;
                    }
                    dragBeam.setPosition(startX - offset.x, startY - offset.y);
                    dragBeam.setRotation((float) angle);
                    dragBeam.setOrigin(0, 0);
                } else {
                    dragBeam.setPosition(startX - offset.x, startY - offset.y);
                    dragBeam.setSize(delta.len(), width);
                    dragBeam.setRotation((float) angle);
                }
                // An end on a pin within 15 units may lie inside a hint polygon, and a beam from
                // pin to pin is legal only as a deck row span.
                Link target2 = findJointAt(endX, endY);
                boolean anchorOnly = false;
                if (target2 == groundJoint) {
                    anchorOnly = true;
                }
                Link originJoint = findJointAt(startX, startY);
                boolean bothAnchors = anchorOnly && originJoint == groundJoint;
                float r = ((Settings.drawColor >> 16) & 0xff) / 256.f;
                float g = ((Settings.drawColor >> 8) & 0xff) / 256.f;
                float b = ((Settings.drawColor) & 0xff) / 256.f;
                // Red when illegal, green when the end lands on a pin or beam end, otherwise the
                // draw colour. These are preview rules only, and touchUp checks again.
                boolean legal = isBlockedSegment(startX, startY, endX, endY) == false && canAfford(kind) && (bothAnchors == false || isAlignedHorizontal(startX, startY, endX, endY) == true) && isBlockedByRope(startY, endY) == false && (LevelGeometry.isInsidePolygon(hints, endX, endY) == false || anchorOnly);
                if (legal == false) {
                    dragBeam.setColor(1, 0, 0, 1);
                } else {
                    if (target2 != null) {
                        dragBeam.setColor(0, 1, 0, 1);
                    } else {
                        dragBeam.setColor(r, g, b, 1);
                    }
                }
            }
        }
        return consumed;
    }

    /**
     * Finishes a gesture: routes taps to the menu, the simulation or the fitted view, places or
     * deletes beams on the board, and otherwise runs the tapped button. A board placement uses the
     * end point the preview showed, and deck row spans go to placeBeamChain. It is refused, with
     * the drag still ended, when it is too long, off the deck row for prefabs, zero length, inside
     * a hint polygon, duplicated, unaffordable, between two pins or attached at neither end.
     */
    @Override
    final
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!inputReady) {
            return false;
        }
        int x = (int) screenToWorldX(screenX);
        int y = (int) screenToWorldY(screenY);
        if (dialog.isPaused()) {
            return dialog.handleTouch(x, y);
        }
        if (levelScreen.isRunning()) {
            // An accepted tap starts the loading text and exit sequence in render.
            if (levelScreen.onTap(x, y)) {
                showLoading = true;
                loadingTicks = false;
            }
            return true;
        }
        if (zoomedOut) {
            setZoom(1);
            zoomedOut = false;
            return true;
        }
        int button2 = buttonAt(x, y);
        // A release over a button still counts as a board release while a beam or sketch is in
        // progress.
        if (button2 == -1 || dragBeam != null || sketchPoints.size() > 0) {
            float gridX = (x - camera.position.x) / camera.zoom;
            float gridY = (y - camera.position.y) / camera.zoom;
            float cursorX = snapToGrid(gridX);
            float cursorY = snapToGrid(gridY);
            // Delete mode removes the nearest beam at the raw touch point, not the snapped one.
            if (deleteMode) {
                deleteJointAt((int) gridX, (int) gridY);
            }
            Vector2 dragTarget;
            if (isAlignedHorizontal(anchorX, anchorY, cursorX, cursorY)) {
                cursorY = anchorY;
            } else {
                dragTarget = computeDragTarget(gridX, gridY);
                cursorX = dragTarget.x;
                cursorY = dragTarget.y;
            }
            if (dragStep == 1) {
                // Cleared before any check, so every return below ends the drag.
                dragBeam = null;
                dragStep = 0;
                if (deleteMode) {
                    return false;
                }
                if (isBlockedSegment(cursorX, cursorY, anchorX, anchorY)) {
                    return true;
                }
                float startX = anchorX;
                float startY = anchorY;
                if (isBlockedByRope(cursorY, anchorY)) {
                    return true;
                }
                if (cursorX == startX && cursorY == startY) {
                    return true;
                }
                int kind = currentBeamType();
                Vector2 snap = new Vector2();
                // Snaps from the raw point first, then from the grid-rounded end.
                Link target = findSnapJoint(gridX, gridY, snap, anchorX, anchorY, 20);
                if (target == null) {
                    target = findSnapJoint(cursorX, cursorY, snap, anchorX, anchorY, 20);
                }
                if (target == null || isBlockedSegment(anchorX, anchorY, snap.x, snap.y) || (isAlignedHorizontal(anchorX, anchorY, cursorX, cursorY) && (isAlignedHorizontal(anchorX, anchorY, cursorX, cursorY) == false || snap.y != anchorY))) {
                    if (magnetEnabled && magnetLocked && distance(magnetX, magnetY, cursorX, cursorY) < 50) {
                        cursorY = magnetY;
                        cursorX = magnetX;
                    }
                } else {
                    cursorX = snap.x;
                    cursorY = snap.y;
                }
                // The magnet hold lasts for one placement.
                magnetLocked = false;
                // pressedJoint is the start side found at touchDown.
                Link joint = pressedJoint;
                boolean treatAsAnchor = target == groundJoint;
                if (LevelGeometry.isInsidePolygon(hints, cursorX, cursorY) && treatAsAnchor == false) {
                    return true;
                }
                Gdx.app.log("", "isActionUp" + cursorX + " " + cursorY + " " + anchorX + " " + anchorY);
                if (isAlignedHorizontal(cursorX, cursorY, anchorX, anchorY)) {
                    // Chain segments get no neighbours here.
                    placeBeamChain(cursorX, anchorY, anchorX, kind);
                    return false;
                }
                // mode records which ends are attached: 0 the end only, 1 the anchor only, 2 both;
                // with neither, nothing is placed.
                if (beamExists(anchorX, anchorY, cursorX, cursorY) == false && canAfford(kind) && (target == groundJoint && joint == groundJoint) == false) {
                    int mode = -1;
                    if (target != null && joint != null) {
                        mode = 2;
                    } else if (target != null) {
                        mode = 0;
                    } else if (joint != null) {
                        mode = 1;
                    }
                    Link added = null;
                    if (mode == 0) {
                        // The cursor end becomes the link's start with target as previous, and the
                        // anchor becomes its end with joint as next.
                        added = addBeam(cursorX, cursorY, anchorX, anchorY, target, null, kind);
                    }
                    if (mode == 1) {
                        added = addBeam(cursorX, cursorY, anchorX, anchorY, null, joint, kind);
                    }
                    if (mode == 2) {
                        added = addBeam(cursorX, cursorY, anchorX, anchorY, target, joint, kind);
                    }
                    if (added != null) {
                        history.add(new TrackPosition(added, 1));
                    }
                }
            }
        } else {
            // Play: rebuilds all neighbour links from scratch by walking out from the pins, then
            // starts the simulation.
            if (button2 == 3) {
                showSimHint = false;
                ArrayList frontier = new ArrayList();
                int count = 0;
                if (selectedJoints != null) {
                    selectedJoints.clear();
                }
                for (int i = 0; i < joints.size(); i++) {
                    Link link = joints.get(i);
                    // Links left over from placement and deletion are dropped, so only the walk
                    // decides connectivity.
                    link.previous = null;
                    link.next = null;
                }
                // start from the joints sitting on a pin, then walk outwards link by link
                for (Vector2 pin : pinPoints) {
                    int i = 0;
                    while (i < joints.size()) {
                        Link link = joints.get(i);
                        if ((link.endX == pin.x && link.endY == pin.y) || (link.startX == pin.x && link.startY == pin.y)) {
                            if (link.endX == pin.x && link.endY == pin.y) {
                                // An end on a pin ties next to groundJoint, and a start on a pin
                                // ties previous.
                                link.next = groundJoint;
                            }
                            if (link.startX == pin.x && link.startY == pin.y) {
                                link.previous = groundJoint;
                            }
                            selectedJoints.add(link);
                            frontier.add(link);
                            count++;
                        }
                        i++;
                    }
                }
                boolean grew = true;
                while (grew) {
                    grew = false;
                    int found = 0;
                    int i = 0;
                    // The first count entries of frontier are the links found in the last round. A
                    // link with previous set continues from its end point, otherwise from its
                    // start point.
                    while (i < count) {
                        Link source = (Link) frontier.get(i);
                        Vector2 end = null;
                        if (source.previous != null) {
                            end = new Vector2(source.endX, source.endY);
                        } else {
                            end = new Vector2(source.startX, source.startY);
                        }

                        int j = 0;
                        while (j < joints.size()) {
                            Link candidate = joints.get(j);
                            if (!(candidate == source)) {
                                // Only joints with a free side are linked, and each touching side
                                // gets source as its neighbour if it is still empty.
                                if (!(candidate.previous != null && candidate.next != null)) {
                                    if ((candidate.endX == end.x && candidate.endY == end.y) || (candidate.startX == end.x && candidate.startY == end.y)) {
                                        if (candidate.endX == end.x && candidate.endY == end.y) {
                                            if (candidate.next == null) {
                                                candidate.next = source;
                                            }
                                        }
                                        if (candidate.startX == end.x && candidate.startY == end.y) {
                                            if (candidate.previous == null) {
                                                candidate.previous = source;
                                            }
                                        }
                                        if (!selectedJoints.contains(candidate)) {
                                            selectedJoints.add(candidate);
                                        }
                                        // Appended for the next round even if seen before.
                                        frontier.add(candidate);
                                        grew = true;
                                        found++;
                                    }
                                }
                            }
                            j++;
                        }
                        i++;
                    }

                    Gdx.app.log("Numero punti", " " + frontier.size() + " " + count);
                    // Drops the processed entries from the front, leaving this round's finds.
                    int k = count - 1;
                    while (k >= 0) {
                        frontier.remove(k);
                        k--;
                    }
                    count = found;

                    if (grew) {
                        continue;
                    }

                    Gdx.app.log("Numero pezzi", " " + selectedJoints.size() + " " + joints.size());
                    // Reached once a round finds nothing new, which also ends the loop.
                    levelScreen.setRunning(true);
                }
            }
            if (button2 == 1) {
                showSimHint = false;
                // With allowFreeZoom at scale 1 or less, jumps to the whole level without setting
                // zoomedOut. Otherwise divides by 1.42 down to 1, so scale 2 gives 1.41 and then
                // 1.
                if (allowFreeZoom && camera.zoom <= 1) {
                    fitZoomToLevel();
                } else {
                    camera.zoom = (float) (camera.zoom / 1.42);
                    if (camera.zoom < 1) {
                        camera.zoom = 1;
                    }
                    setZoom(camera.zoom);
                }
            }

            if (button2 == 2) {
                showSimHint = false;
                // Below 1 it jumps to 1; otherwise 1 becomes 1.42 and then 2.02, which is capped
                // at 2.
                if (camera.zoom < 1) {
                    camera.zoom = 1f;
                } else {
                    camera.zoom = (float) (camera.zoom * 1.42);
                    if (camera.zoom > 2) {
                        camera.zoom = 2;
                    }
                }
                setZoom(camera.zoom);
            }

            if (button2 == 4 && levelConfig.girderCount > 0) {
                if (girderUnlocked) {
                    girderHintShown = false;
                    // While plain girders are active, a press switches to kind 3, and while kind 3
                    // is active it switches back; coming from another tool keeps the last chosen
                    // variant.
                    if ((girderAllowed && girderAlternate == false) || (girderAllowed == false && girderAlternate)) {
                        girderAlternate = true;
                        girder2Button.setColor(1, 0.7f, 0.5f, 1);
                        girderButton.setColor(1, 1, 1, 1);
                    } else {
                        girder2Button.setColor(1, 1, 1, 1);
                        girderButton.setColor(1, 0.7f, 0.5f, 1);
                        girderAlternate = false;
                    }
                } else {
                    girderButton.setColor(1, 0.7f, 0.5f, 1);
                }
                girderAllowed = true;
                ropeAllowed = false;
                deleteMode = false;
                prefabMode = false;
                refreshButtonColors();
            }

            if (button2 == 5 && levelConfig.ropeCount > 0) {
                if (ropeUnlocked) {
                    cableHintShown = false;
                    // Ropes and kind 4 follow the same rule.
                    if ((ropeAllowed && ropeAlternate == false) || (ropeAllowed == false && ropeAlternate)) {
                        ropeAlternate = true;
                        rope2Button.setColor(1, 0.7f, 0.5f, 1);
                        ropeButton.setColor(1, 1, 1, 1);
                    } else {
                        rope2Button.setColor(1, 1, 1, 1);
                        ropeButton.setColor(1, 0.7f, 0.5f, 1);
                        ropeAlternate = false;
                    }
                } else {
                    ropeButton.setColor(1, 0.7f, 0.5f, 1);
                }
                girderAllowed = false;
                ropeAllowed = true;
                deleteMode = false;
                prefabMode = false;
                refreshButtonColors();
            }

            // Unlike toggleDeleteMode, this does not remember the previous tool.
            if (button2 == 0) {
                if (host != null) {
                    host.showToast(host.getResourceString(R.string.SPToastDelete), 0);
                }
                showSimHint = false;
                girderAllowed = false;
                ropeAllowed = false;
                deleteMode = true;
                prefabMode = false;
                deleteButton.setColor(1, 0.7f, 0.5f, 1);
                refreshButtonColors();
            }

            if (button2 == 6) {
                showSimHint = false;
                if (history.size() > 0) {
                    TrackPosition last = history.get(history.size() - 1);
                    // An action of 1 marks an added beam, which undo removes and refunds. An
                    // action of 0 marks a deleted beam, which undo rebuilds only if it is absent
                    // and affordable.
                    if (last.action == 1) {
                        joints.remove(last.link);
                        removeJoint(last.link);
                        consumeBudget(last.link.kind, -1);
                    }
                    if (last.action == 0) {
                        // Neighbours are looked up again at the saved ends, since the old ones may
                        // be gone.
                        Link resolvedPrevious = findJointAt(last.link.startX, last.link.startY);
                        Link resolvedNext = findJointAt(last.link.endX, last.link.endY);
                        if (beamExists(last.link.endX, last.link.endY, last.link.startX, last.link.startY) == false && canAfford(last.link.kind)) {
                            Link restored = addBeam(last.link.startX, last.link.startY, last.link.endX, last.link.endY, resolvedPrevious, resolvedNext, last.link.kind);
                            replaceJoint(last.link, restored);
                        }
                    }
                    // The entry is popped even when the rebuild is skipped.
                    history.remove(last);
                }
            }

            if (button2 == 7 && levelConfig.prefabCount > 0) {
                girderAllowed = false;
                ropeAllowed = false;
                deleteMode = false;
                prefabMode = true;
                prefabToggle.setColor(1, 0.7f, 0.5f, 1);
                refreshButtonColors();
            }

            if (button2 == 8) {
                showSimHint = false;
                if (host != null) {
                    // The magnet toast is shown only the first time.
                    if (magnetHintPending) {
                        host.showToast(host.getResourceString(R.string.SPToastMagnetic), 1);
                        magnetHintPending = false;
                    }
                }
                magnetEnabled = !magnetEnabled;
                if (magnetEnabled == false) {
                    magnetButton.setColor(1, 1, 1, 1);
                } else {
                    magnetButton.setColor(1, 0.7f, 0.5f, 1);
                }
            }

            if (button2 == 10) {
                buildMode = true;
            }

            if (button2 == 11) {
                host.showMenu();
            }
        }
        return false;
    }

    /**
     * True if a joint has the same two points in either direction, with floats compared exactly.
     */
    private boolean beamExists(float startX, float startY, float endX, float endY) {
        boolean result = false;
        int i = 0;
        while (i < joints.size()) {
            Link link = joints.get(i);
            if (!((link.endX == startX && link.endY == startY && link.startX == endX && link.startY == endY) || (link.endX == endX && link.endY == endY
                    && link.startX == startX && link.startY == startY))) {
                i++;
            } else {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Clears the tint of every tool that is not active; the caller tints the active one.
     */
    private void refreshButtonColors() {
        if (girderAllowed == false) {
            girderButton.setColor(1, 1, 1, 1);
            girder2Button.setColor(1, 1, 1, 1);
        }
        if (ropeAllowed == false) {
            ropeButton.setColor(1, 1, 1, 1);
            rope2Button.setColor(1, 1, 1, 1);
        }
        if (deleteMode == false) {
            deleteButton.setColor(1, 1, 1, 1);
        }
        if (prefabMode == false) {
            prefabToggle.setColor(1, 1, 1, 1);
        }
    }

    /**
     * Switches between build mode and the reduced button set and hides all hints.
     */
    public final void toggleBuildMode() {
        buildMode = !buildMode;
        girderHintShown = false;
        cableHintShown = false;
        showSimHint = false;
    }

    /**
     * Entering delete mode remembers the current kind and clears both variants; leaving it
     * restores that kind's tool, variant and tint.
     */
    public final void toggleDeleteMode() {
        if (deleteMode == false) {
            previewMode = currentBeamType();
            girderAllowed = false;
            ropeAllowed = false;
            deleteMode = true;
            prefabMode = false;
            girderAlternate = false;
            ropeAlternate = false;
            deleteButton.setColor(1, 0.7f, 0.5f, 1);
        } else {
            deleteMode = false;
            if (previewMode == 0) {
                girderAllowed = true;
                girderButton.setColor(1, 0.7f, 0.5f, 1);
            }
            if (previewMode == 1) {
                ropeAllowed = true;
                ropeButton.setColor(1, 0.7f, 0.5f, 1);
            }
            if (previewMode == 2) {
                prefabMode = true;
                prefabToggle.setColor(1, 0.7f, 0.5f, 1);
            }
            if (previewMode == 3) {
                girderAllowed = true;
                girderAlternate = true;
                girder2Button.setColor(1, 0.7f, 0.5f, 1);
            }
            if (previewMode == 4) {
                ropeAllowed = true;
                ropeAlternate = true;
                rope2Button.setColor(1, 0.7f, 0.5f, 1);
            }
        }
        refreshButtonColors();
    }

    /**
     * Platform services the game needs: save streams, strings, toasts, navigation and the choice of
     * low-resolution textures.
     */
    public interface GameHost {
        /**
         * Used by pause when Settings.saveToSd is off; the name is the save prefix plus the level
         * number.
         */
        DataOutputStream openOutputStream(String name) throws FileNotFoundException;

        /**
         * The duration argument is 0 for the delete toast and 1 for the magnet toast.
         */
        void showToast(CharSequence message, int duration);

        /**
         * Called with false when the back key stops a running simulation.
         */
        void setBusy(boolean busy);

        /**
         * Used by loadState when not reading from external storage.
         */
        DataInputStream openInputStream(String name) throws FileNotFoundException;

        /**
         * Ids come from R.string.
         */
        String getResourceString(int resId);

        /**
         * Called by render just before Gdx.app.exit, once the loading text has been shown.
         */
        void finishGame();

        /**
         * Forces the low-resolution level art and the tile row switch in render.
         */
        boolean useLowResolution();

        /**
         * Checked on back at the top level; if it returns false, the app exits.
         */
        boolean canGoBack();

        void goBack();

        /**
         * Called by button 11.
         */
        void showMenu();
    }
}
