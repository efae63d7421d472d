/*
 * Runs one level of a bridge test: the constructor loads sounds, sprites and animations for the
 * current level id and builds the Box2D world and the BridgeSimulation, and render and update are
 * then called each frame. render steps the physics and draws the scene, explosion, birds, snow,
 * text, buttons and score panel. update applies gravity, checks for failure, completion and joint
 * stress, and computes the score. The int field phase is shared by all of them: 0 while the
 * vehicle runs, -1 after a failure, 1 after success. bindAssets must run before the first render,
 * because render draws the backdrop and font it sets with no null check.
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer10;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.Manifold;

import com.cytaza.bridge.b.Settings;
import com.cytaza.bridge.beta.R;
import com.cytaza.bridge.beta.ScoreStore;
import com.cytaza.bridge.curve.BridgeGame.GameHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the contact listener of its own world in the constructor, so beginContact is
 * called from inside world.step in render.
 */
public final class LevelScreen implements ContactListener {
	/**
	 * Current explosion frame. It advances only while the game is not paused and no joint has
	 * snapped, so a frozen crash keeps showing its last frame.
	 */
	TextureRegion currentFrame;
	/**
	 * Crash position in world units. Drawing code multiplies it by 10 to get pixels.
	 */
	Vector2 crashPoint;
	BitmapFont font;
	private Sprite overlayA;
	private Sprite overlayB;
	/**
	 * Largest squared reaction force seen on any coupling's front or rear joint. It feeds the
	 * score's load ratio.
	 */
	float maxLoad;
	/**
	 * Counts only front and rear joint breaks. Left and right joint breaks are not added.
	 */
	int breakCount;
	String maxLoadText;
	String breakCountText;
	String usedPartsText;
	String scoreText;
	String scorePositionText;
	/**
	 * nanoTime when the run started. update derives elapsed seconds from it for the blink timers.
	 */
	long startTime;
	GameHost host;
	private Sprite backdrop;
	/**
	 * Pointer x from the previous drag event. onDrag scrolls by the difference.
	 */
	float lastX;
	private boolean pendingInit = false;
	// x, y and visibility flag for each of the three buttons
	private int[] buttonState = new int[9];
	/**
	 * User scroll in pixels, added to the camera target. clampCamera keeps it in range.
	 */
	float scrollOffset = 0.0f;
	int frameCount = 0;
	/**
	 * Scratch vector, used first for world gravity and then for the push impulse within the same
	 * update call.
	 */
	Vector2 gravity = new Vector2();
	/**
	 * Seconds the explosion has played. Past 2.4 s the crash is over and the level fails.
	 */
	float failElapsed = 0.0f;
	boolean hasBirds = false;
	/**
	 * The same list is handed to BridgeSimulation, which fills it. render draws every entry, and
	 * reset clears it.
	 */
	List<PhysicsObject> parts = new ArrayList<>();
	boolean crashed = false;
	/**
	 * Null when sound is off. Every play or stop call checks both Settings.soundOn and this list.
	 */
	List<SoundHandle> sounds = null;
	boolean gravityHint = false;
	boolean tiltHint = false;
	boolean scoreSubmitted = false;
	/**
	 * Set by a tap on the send area of the score panel and cleared by the next update, which makes
	 * one submission attempt.
	 */
	boolean scoreDialogOpen = false;
	/**
	 * Stop-motion freeze: while true the physics does not step and update blinks brokenPart.
	 */
	boolean jointSnapped = false;
	PhysicsObject brokenPart = null;
	boolean paused = false;
	public boolean running = false;
	private final SpriteBatch hudBatch = new SpriteBatch();
	SoundHandle explodeSound;
	SoundHandle incSound;
	SoundHandle bellSound;
	SoundHandle breakSound;
	SoundHandle creakSound;
	SoundHandle creak2Sound;
	SoundHandle trainSound;
	SoundHandle screamSound;
	SoundHandle birdSound;
	Sprite playButton;
	Sprite maintainButton;
	Sprite nextButton;
	TextureAtlas scoreAtlas;
	Sprite sendButton;
	Sprite starSprite;
	TextureAtlas vehicleAtlas;
	Sprite partSpriteA;
	Sprite partSpriteB;
	Sprite partSpriteC;
	Sprite partSpriteD;
	Sprite tiresSprite;
	Sprite trussSprite;
	Sprite prefabSprite;
	Sprite flakeSprite;
	Sprite flake2Sprite;
	/**
	 * Snow arrays exist only on levels 26 and 27. Render touches them only on those levels.
	 */
	Vector2[] snowPositions;
	float[] snowScales;
	Texture explosionTexture;
	TextureRegion[] explosionFrames;
	Animation explosionAnim;
	Texture birdTexture;
	TextureRegion[] birdFrames;
	TextureRegion birdFrame;
	Animation birdAnim;
	boolean birdsFlying;
	boolean birdsDone;
	Particle[] birds;
	public OrthographicCamera camera;
	private final SpriteBatch worldBatch;
	PhysicsWorld world;
	private ImmediateModeRenderer10 renderer;
	BridgeSimulation levelState;
	/**
	 * 0 running, -1 failed, 1 completed. render uses any value other than 0 to dim the screen.
	 */
	int phase;
	IconRenderer gauges;
	SpokeWheel spokeWheel;

	/**
	 * Everything level-specific is chosen from BridgeGame.levelId when the screen is built, so a
	 * new screen is needed for each level.
	 */
	public LevelScreen(TextureAtlas textures) {
		// levelId starts at 1, so it is shifted down by one to index spawnTable.
		TruckSpec vehicle = VehicleType.spawnTable[BridgeGame.levelId - 1];
		if (Settings.soundOn) {
			sounds = new ArrayList<>();
			// The second SoundHandle argument is the duration. update() compares it with the ticks
			// each handle gathers in milliseconds, and clears playing once ticks pass it.
			sounds.add(explodeSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/explosion.ogg", FileType.Internal)), 0));
			sounds.add(incSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/inc.ogg", FileType.Internal)), 0));
			sounds.add(bellSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/till-with-bell.ogg", FileType.Internal)), 0));
			sounds.add(breakSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/break.ogg", FileType.Internal)), 240));
			sounds.add(creakSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/creaking.ogg", FileType.Internal)), 1132));
			sounds.add(creak2Sound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/creaking2.ogg", FileType.Internal)), 743));
			// The vehicle type picks the engine loop and scream sound. Trains also split on
			// whether they carry passengers.
			if (vehicle.type.isTruck()) {
				sounds.add(trainSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/truck.ogg", FileType.Internal)), 9222));
				sounds.add(screamSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/rivertone__scream.ogg", FileType.Internal)), 0));
			}
			else if (vehicle.type.isArmored()) {
				sounds.add(trainSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/tank.ogg", FileType.Internal)), 4376));
				sounds.add(screamSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/stonebell_scream.ogg", FileType.Internal)), 0));
			}
			else {
				sounds.add(trainSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/train.ogg", FileType.Internal)), 2284));
				if (vehicle.type.isPassengerTrain()) {
					sounds.add(screamSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/scream-group.ogg", FileType.Internal)), 0));
				}
				else {
					sounds.add(screamSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/stonebell_scream.ogg", FileType.Internal)), 0));
				}
			}
			// Only the five listed level ids get seagull audio. The same test at the bird texture
			// setup below must list the same ids, or birdSound would be null when the birds take
			// off.
			if (BridgeGame.levelId == 16 || BridgeGame.levelId == 3 || BridgeGame.levelId == 11 || BridgeGame.levelId == 21 || BridgeGame.levelId == 23) {
				sounds.add(birdSound = new SoundHandle(Gdx.audio.newSound(Gdx.files.getFileHandle("data/sfx/seagulls.ogg", FileType.Internal)), 4960));
			}
		}
		playButton = textures.createSprite("play");
		// Screen coordinates on the fixed 720x480 layout. placeButton also records the spot for
		// hit testing and leaves the button hidden.
		placeButton(playButton, 0, 1.0f, 479.0f - playButton.getHeight());
		maintainButton = textures.createSprite("maintain");
		placeButton(maintainButton, 1, 81.0f, 479.0f - maintainButton.getHeight());
		nextButton = textures.createSprite("next");
		// Placed in the bottom-right corner. For example, a 64 px wide sprite lands at x = 656.
		placeButton(nextButton, 2, 720.0f - nextButton.getWidth(), 5.0f);
		scoreAtlas = new TextureAtlas(Gdx.files.internal("data/score"));
		sendButton = scoreAtlas.createSprite("send");
		sendButton.setPosition(270.0f, 41.0f);
		starSprite = scoreAtlas.createSprite("star");
		if (TruckSpec.isDrivable(BridgeGame.levelId)) {
			vehicleAtlas = new TextureAtlas(Gdx.files.internal("data/vehicles"));
		}
		else {
			vehicleAtlas = new TextureAtlas(Gdx.files.internal("data/vehicles2"));
		}
		// The scan keeps the last region named "prefab". prefabRegion stays null if the atlas has
		// none.
		List<TextureAtlas.AtlasRegion> regions = java.util.Arrays.asList(vehicleAtlas.getRegions().toArray(TextureAtlas.AtlasRegion.class));
		TextureAtlas.AtlasRegion prefabRegion = null;
		for (int i = 0; i < regions.size(); i++) {
			prefabRegion = regions.get(i).name.equals("prefab") ? regions.get(i) : prefabRegion;
		}
		partSpriteA = vehicleAtlas.createSprite(vehicle.type.getSpriteName());
		partSpriteB = vehicleAtlas.createSprite(vehicle.type.getWheelSprite());
		partSpriteC = vehicleAtlas.createSprite(vehicle.auxType.getSpriteName());
		partSpriteD = vehicleAtlas.createSprite(vehicle.auxType2.getSpriteName());
		tiresSprite = vehicleAtlas.createSprite("tires");
		trussSprite = vehicleAtlas.createSprite("trussC");
		trussSprite.setPosition(0.0f, 0.0f);
		prefabSprite = vehicleAtlas.createSprite("prefab");
		prefabSprite.setPosition(0.0f, 0.0f);
		Sprite warningCone = vehicleAtlas.createSprite("cone");
		if (BridgeGame.levelId == 26 || BridgeGame.levelId == 27) {
			flakeSprite = vehicleAtlas.createSprite("flake");
			flake2Sprite = vehicleAtlas.createSprite("flake2");
			snowPositions = new Vector2[32];
			snowScales = new float[32];
			for (int i = 0; i < 32; i++) {
				snowPositions[i] = new Vector2();
				// 32 flakes spaced 22 px apart cover x from 0 to 682. Each starts between y = 480
				// and 1080, above the visible area, so snow falls in gradually.
				snowPositions[i].x = i * 22;
				snowPositions[i].y = 480.0f + (float) Math.random() * 600.0f;
				// Random scale between 0.5 and 1.0.
				snowScales[i] = (float) Math.random() / 2.0f + 0.5f;
			}
		}
		explosionTexture = new Texture(Gdx.files.internal("data/explosion.png"));
		// The sheet is cut into 6 columns by 4 rows. The loop below copies the 24 cells row by row
		// into the frame array.
		TextureRegion[][] grid = TextureRegion.split(explosionTexture, explosionTexture.getWidth() / 6, explosionTexture.getHeight() / 4);
		explosionFrames = new TextureRegion[24];
		int index = 0;
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 6; column++) {
				explosionFrames[index++] = grid[row][column];
			}
		}
		// 24 frames at 0.1 s each last 2.4 s. This matches the failElapsed > 2.4 test in render,
		// so the level fails right after one full explosion.
		explosionAnim = new Animation(0.1f, explosionFrames);
		if (BridgeGame.levelId == 16 || BridgeGame.levelId == 3 || BridgeGame.levelId == 11 || BridgeGame.levelId == 21 || BridgeGame.levelId == 23) {
			birdTexture = new Texture(Gdx.files.internal("data/bird.png"));
			// The 3x3 sheet gives 7 flight frames: both first rows plus cell [2][0]. Cell [2][1]
			// is the resting frame shown before take-off and after reset.
			TextureRegion[][] birdGrid = TextureRegion.split(birdTexture, birdTexture.getWidth() / 3, birdTexture.getHeight() / 3);
			birdFrames = new TextureRegion[7];
			index = 0;
			for (int row = 0; row < 2; row++) {
				for (int column = 0; column < 3; column++) {
					birdFrames[index++] = birdGrid[row][column];
				}
			}
			birdFrames[index++] = birdGrid[2][0];
			birdFrame = birdGrid[2][1];
			birdAnim = new Animation(0.1f, birdFrames);
			birdsFlying = false;
			birdsDone = false;
			birds = new Particle[6];
			for (int i = 0; i < 6; i++) {
				birds[i] = new Particle(BridgeGame.levelId, birdFrame);
			}
			hasBirds = true;
		}
		camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		camera.position.set(0.0f, 0.0f, 0.0f);
		camera.zoom = 1.0f;
		worldBatch = new SpriteBatch();
		world = new PhysicsWorld();
		world.world.setContactListener(this);
		renderer = new ImmediateModeRenderer10();
		// BridgeSimulation gets the shared parts list and the sprites it assigns to the parts it
		// creates.
		levelState = new BridgeSimulation(world.world, parts, trussSprite, prefabSprite, partSpriteA, partSpriteB, partSpriteC, partSpriteD, tiresSprite, warningCone, prefabRegion);
		phase = 0;
		gauges = new IconRenderer();
		spokeWheel = new SpokeWheel();
	}

	/**
	 * Physics advances a fixed 0.025 s with 3 velocity and 3 position iterations per frame,
	 * whatever the real frame time, so simulation speed follows frame rate.
	 */
	public final void render(Application screen) {
		long timestamp = System.nanoTime();
		if (phase == 0 && !jointSnapped && !paused) {
			world.world.step(0.025f, 3, 3);
		}
		long extent = System.nanoTime() - timestamp;
		float deltaMs = extent / 1000.0f;
		GL10 gl = screen.getGraphics().getGL10();
		// Both batches project a fixed 720x480 area, whatever the real screen size.
		worldBatch.getProjectionMatrix().setToOrtho2D(0.0f, 0.0f, 720.0f, 480.0f);
		worldBatch.begin();
		// Scrolling is applied by translating the GL matrix by the camera x, which clampCamera
		// keeps at zero or below.
		gl.glTranslatef(camera.position.x, camera.position.y, 0.0f);
		backdrop.draw(worldBatch);
		worldBatch.end();
		if (BridgeGame.levelId == 15) {
			gauges.drawGauge(renderer, gl, 1070.0f, 220.0f, 0.7f, 2);
			gauges.drawGauge(renderer, gl, 450.0f, 220.0f, 0.4f, 2);
			gauges.drawGauge(renderer, gl, 350.0f, 145.0f, 1.0f, 1);
		}
		if (BridgeGame.levelId == 18) {
			spokeWheel.drawSpokes(renderer, gl, 100.0f, 358.0f, 0.2f, 0.0f);
			spokeWheel.drawSpokes(renderer, gl, 500.0f, 288.0f, 0.4f, 60.0f);
			spokeWheel.drawSpokes(renderer, gl, 1074.0f, 244.0f, 0.6f, 120.0f);
			spokeWheel.drawSpokes(renderer, gl, 1670.0f, 274.0f, 0.34f, 40.0f);
		}
		hudBatch.getProjectionMatrix().setToOrtho2D(0.0f, 0.0f, 720.0f, 480.0f);
		hudBatch.begin();
		hudBatch.setColor(Color.WHITE);
		gl.glTranslatef(camera.position.x, camera.position.y, 0.0f);
		gl.glScalef(camera.zoom, camera.zoom, 1.0f);
		// Body positions are in world units and the sprites are in pixels (x10). For example, a
		// body at x = 12 with width 40 and offsetX 0 is drawn from x = 100, so its centre sits at
		// 120.
		for (PhysicsObject part : parts) {
			Vector2 location = part.body.getPosition();
			// Box2D gives angles in radians. Sprites take degrees.
			float rotation = MathUtils.radiansToDegrees * part.body.getAngle();
			// Parts without a sprite get the truss sprite permanently.
			if (part.sprite == null) {
				part.sprite = trussSprite;
			}
			// The origin sits at the body position inside the sprite, so the rotation turns the
			// sprite around the physics body rather than its own corner.
			part.sprite.setOrigin(part.width / 2.0f - part.offsetX, part.height / 2.0f - part.offsetY);
			part.sprite.setPosition(location.x * 10.0f - part.width / 2.0f + part.offsetX, location.y * 10.0f - part.height / 2.0f + part.offsetY);
			part.sprite.setRotation(rotation);
			part.sprite.setSize(part.width, part.height);
			part.sprite.setColor(part.red, part.green, part.blue, 1.0f);
			// A positive u means the part carries its own texture coordinates. The region is
			// then replaced and flipped vertically.
			if (part.u > 0.0f) {
				part.sprite.setRegion(part.u, part.v, part.u2, part.v2);
				part.sprite.flip(false, true);
			}
			part.sprite.draw(hudBatch);
		}
		hudBatch.end();
		worldBatch.begin();
		gl.glTranslatef(camera.position.x, camera.position.y, 0.0f);
		if (overlayA != null) {
			overlayA.draw(worldBatch);
		}
		if (overlayB != null) {
			overlayB.draw(worldBatch);
		}
		worldBatch.end();
		if (crashed) {
			// This runs once per crash. The chassis is detached, parked out of sight and
			// nulled, and later code treats a null frontWheel as "vehicle destroyed".
			if (crashed && levelState.locomotive.chassis != null) {
				world.world.destroyJoint(levelState.locomotive.rearAxle);
				world.world.destroyJoint(levelState.locomotive.frontAxle);
				levelState.locomotive.chassis.setActive(false);
				levelState.locomotive.chassis.setTransform(new Vector2(1.0f, -10.0f), 0.0f);
				levelState.locomotive.chassis = null;
			}
			if (!paused && !jointSnapped) {
				failElapsed += Gdx.graphics.getDeltaTime();
				currentFrame = explosionAnim.getKeyFrame(failElapsed, true);
			}
			hudBatch.begin();
			gl.glTranslatef(camera.position.x, camera.position.y, 0.0f);
			// Drawn at double size. Its left edge is one frame width left of the crash x, so the
			// explosion is centred horizontally there.
			hudBatch.draw(currentFrame, crashPoint.x * 10.0f - currentFrame.getRegionWidth(), crashPoint.y * 10.0f, currentFrame.getRegionWidth() * 2, currentFrame.getRegionHeight() * 2);
			hudBatch.end();
			// The failure is raised only while phase is still 0, so a level already completed or
			// failed is not ended twice.
			if (failElapsed > 2.4f) {
				crashed = false;
				if (phase == 0) {
					endLevel(false);
					phase = -1;
				}
			}
		}
		if (hasBirds) {
			if (!paused && !jointSnapped && !birdsDone) {
				if (!birdsFlying) {
					if (levelState.locomotive.chassis != null) {
						// Birds take off once the chassis is within 250 px of the first bird's
						// start. With no chassis (after a crash) they take off at once.
						if (levelState.locomotive.chassis.getPosition().x * 10.0f > birds[0].startX - 250.0f) {
							birdsFlying = true;
							if (Settings.soundOn && sounds != null) {
								birdSound.play();
							}
						}
					}
					else {
						birdsFlying = true;
						if (Settings.soundOn && sounds != null) {
							birdSound.play();
						}
					}
				}
				if (birdsFlying) {
					for (int index = 0; index < 6; index++) {
						// Birds move by a fixed velocity per frame, so their speed depends on the
						// frame rate.
						birds[index].position.x += birds[index].velocity.x;
						birds[index].position.y += birds[index].velocity.y;
						birds[index].phase += Gdx.graphics.getDeltaTime();
						birds[index].region = birdAnim.getKeyFrame(birds[index].phase, true);
					}
					// The sound only replays after 1.5 times its duration in ticks, and then with
					// a 1% chance per frame.
					if (Settings.soundOn && sounds != null && !birdSound.playing && birdSound.ticks > birdSound.duration * 1.5f && Math.random() > 0.99) {
						birdSound.play();
					}
				}
			}
			hudBatch.begin();
			gl.glTranslatef(camera.position.x, camera.position.y, 0.0f);
			for (int index = 0; index < 6; index++) {
				hudBatch.draw(birds[index].region, birds[index].position.x, birds[index].position.y, birds[index].scale * birds[index].region.getRegionWidth(), birds[index].scale * birds[index].region.getRegionHeight());
			}
			hudBatch.end();
		}
		// While running and unpaused, each flake drifts up to ±0.5 px sideways and falls 0.9 to
		// 1.9 px per frame. Once below y = -20 it respawns above the top.
		if (BridgeGame.levelId == 26 || BridgeGame.levelId == 27) {
			hudBatch.begin();
			for (int index = 0; index < 32; index++) {
				if (!paused && phase == 0) {
					Vector2 flake = snowPositions[index];
					flake.x = (float) (flake.x + (Math.random() - 0.5));
					flake.y = (float) (flake.y - (1.9f - Math.random()));
					if (snowPositions[index].y < -20.0f) {
						snowPositions[index].y = 480.0f + (float) Math.random() * 600.0f;
					}
				}
				Sprite flakeSprite = this.flakeSprite;
				// Odd-indexed flakes use the second flake sprite.
				if (index % 2 == 1) {
					flakeSprite = flake2Sprite;
				}
				flakeSprite.setPosition(snowPositions[index].x, snowPositions[index].y);
				flakeSprite.setScale(snowScales[index]);
				flakeSprite.setRotation(0.0f);
				flakeSprite.draw(hudBatch);
			}
			hudBatch.end();
		}
		// Dims the whole screen with a half-transparent grey quad. The identity load drops the
		// camera translation, so the quad covers 0..720 by 0..480.
		if (phase != 0 || paused) {
			gl.glPushMatrix();
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glLoadIdentity();
			gl.glTranslatef(360.0f, 240.0f, 0.0f);
			renderer.begin(GL10.GL_TRIANGLE_FAN);
			renderer.color(0.8f, 0.8f, 0.8f, 0.5f);
			renderer.vertex(-360.0f, -240.0f, 0.0f);
			renderer.color(0.8f, 0.8f, 0.8f, 0.5f);
			renderer.vertex(-360.0f, 240.0f, 0.0f);
			renderer.color(0.8f, 0.8f, 0.8f, 0.5f);
			renderer.vertex(360.0f, 240.0f, 0.0f);
			renderer.color(0.8f, 0.8f, 0.8f, 0.5f);
			renderer.vertex(360.0f, -240.0f, 0.0f);
			renderer.end();
			gl.glPopMatrix();
			Gdx.gl.glDisable(GL10.GL_BLEND);
		}
		worldBatch.begin();
		if (phase == -1) {
			font.setColor(0.5f, 0.1f, 0.1f, 1.0f);
			font.setScale(1.5f);
			if (!paused) {
				BitmapFont.TextBounds textSize = font.getBounds(host.getResourceString(R.string.SSLevelfailed));
				font.draw(worldBatch, host.getResourceString(R.string.SSLevelfailed), 360.0f - textSize.width / 2.0f, 260.0f);
			}
			font.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		}
		else if (gravityHint) {
			font.setColor(0.1f, 0.1f, 0.1f, 1.0f);
			font.setScale(1.5f);
			font.draw(worldBatch, host.getResourceString(R.string.SSGravityControl), 140.0f, 260.0f);
			font.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		}
		else if (tiltHint) {
			font.setColor(0.1f, 0.1f, 0.1f, 1.0f);
			font.setScale(1.0f);
			font.draw(worldBatch, "G", 340.0f, 460.0f);
			font.setColor(0.0f, 0.0f, 0.0f, 1.0f);
		}
		if (paused) {
			font.setColor(0.5f, 0.1f, 0.1f, 1.0f);
			font.setScale(1.5f);
			BitmapFont.TextBounds textSize = font.getBounds(host.getResourceString(R.string.SSResumeGame));
			font.draw(worldBatch, host.getResourceString(R.string.SSResumeGame), 360.0f - textSize.width / 2.0f, 300.0f);
		}
		// Slots 2, 5 and 8 are the visibility flags of the play, maintain and next buttons.
		if (buttonState[2] == 1) {
			playButton.draw(worldBatch);
		}
		if (buttonState[5] == 1) {
			maintainButton.draw(worldBatch);
		}
		if (buttonState[8] == 1) {
			nextButton.draw(worldBatch);
		}
		if (phase == 1) {
			sendButton.draw(worldBatch);
			showScorePanel(font, host, renderer, screen, worldBatch);
		}
		worldBatch.end();
		// Logs the frame rate every 100 frames.
		if (frameCount % 100 == 0) {
			Gdx.app.log("FPS", Gdx.graphics.getFramesPerSecond() + " " + deltaMs + "ms");
		}
		frameCount++;
	}

	private static void setupScoreGradientEnvironment(GL10 gl) {
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * The caller's batch must already have begun. The method ends it to draw the immediate-mode
	 * frame and then begins it again, so it is still open on return.
	 */
	private void showScorePanel(BitmapFont font, GameHost host, ImmediateModeRenderer10 renderer, Application screen, SpriteBatch batch) {
		GL10 gl = screen.getGraphics().getGL10();
		font.setColor(0.01f, 0.01f, 0.01f, 1.0f);
		font.setScale(0.86f);
		font.draw(batch, host.getResourceString(R.string.ScoreScores), 190.0f, 335.0f);
		font.draw(batch, host.getResourceString(R.string.ScoreMaxLoad), 29.0f, 290.0f);
		font.draw(batch, host.getResourceString(R.string.ScoreBreakages), 29.0f, 245.0f);
		font.draw(batch, host.getResourceString(R.string.ScoreUsedparts), 29.0f, 200.0f);
		font.draw(batch, host.getResourceString(R.string.ScoreScore), 29.0f, 155.0f);
		batch.end();
		setupScoreGradientEnvironment(gl);
		gl.glPushMatrix();
		gl.glTranslatef(19.0f, 105.0f, 0.0f);
		// These strips draw the fading frame lines around the score panel.
		renderer.begin(GL10.GL_TRIANGLE_STRIP);
		renderer.color(0.02f, 0.02f, 0.02f, 0.99f);
		renderer.vertex(0.0f, 0.0f, 0.0f);
		renderer.color(0.02f, 0.02f, 0.02f, 0.99f);
		renderer.vertex(440.0f, 0.0f, 0.0f);
		renderer.color(0.02f, 0.02f, 0.02f, 0.99f);
		renderer.vertex(0.0f, 2.5f, 0.0f);
		renderer.color(0.02f, 0.02f, 0.02f, 0.99f);
		renderer.vertex(440.0f, 2.5f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.0f);
		renderer.vertex(0.0f, 5.0f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.0f);
		renderer.vertex(440.0f, 5.0f, 0.0f);
		renderer.end();
		renderer.begin(GL10.GL_TRIANGLE_STRIP);
		renderer.color(0.02f, 0.02f, 0.02f, 0.0f);
		renderer.vertex(2.5f, 241.5f, 0.0f);
		renderer.color(0.02f, 0.02f, 0.02f, 0.0f);
		renderer.vertex(440.0f, 241.5f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.8f);
		renderer.vertex(2.5f, 244.0f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.8f);
		renderer.vertex(440.0f, 244.0f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.8f);
		renderer.vertex(2.5f, 246.5f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.8f);
		renderer.vertex(440.0f, 246.5f, 0.0f);
		renderer.end();
		renderer.begin(GL10.GL_TRIANGLE_STRIP);
		renderer.color(0.02f, 0.02f, 0.02f, 0.99f);
		renderer.vertex(0.0f, 0.0f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.8f);
		renderer.vertex(0.0f, 246.5f, 0.0f);
		renderer.color(0.02f, 0.02f, 0.02f, 0.99f);
		renderer.vertex(2.5f, 0.0f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.8f);
		renderer.vertex(2.5f, 246.5f, 0.0f);
		renderer.color(0.02f, 0.02f, 0.02f, 0.0f);
		renderer.vertex(3.75f, 0.0f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.0f);
		renderer.vertex(3.75f, 246.5f, 0.0f);
		renderer.end();
		renderer.begin(GL10.GL_TRIANGLE_STRIP);
		renderer.color(0.02f, 0.02f, 0.02f, 0.0f);
		renderer.vertex(438.75f, 0.0f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.0f);
		renderer.vertex(438.75f, 246.5f, 0.0f);
		renderer.color(0.02f, 0.02f, 0.02f, 0.99f);
		renderer.vertex(440.0f, 0.0f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.8f);
		renderer.vertex(440.0f, 246.5f, 0.0f);
		renderer.color(0.02f, 0.02f, 0.02f, 0.99f);
		renderer.vertex(442.5f, 0.0f, 0.0f);
		renderer.color(0.94f, 0.94f, 0.94f, 0.8f);
		renderer.vertex(442.5f, 246.5f, 0.0f);
		renderer.end();
		gl.glPopMatrix();
		gl.glDisable(GL10.GL_BLEND);
		batch.begin();
		font.setColor(0.992f, 0.823f, 0.152f, 1.0f);
		BitmapFont.TextBounds sendWidth = font.getBounds(host.getResourceString(R.string.ScoreSend));
		font.draw(batch, host.getResourceString(R.string.ScoreSend), 368.0f - sendWidth.width / 2.0f, 84.0f);
		// One star is always drawn. Difficulty 2 adds a second and difficulty 3 a third.
		starSprite.setPosition(35.0f, 310.0f);
		starSprite.draw(batch);
		if (Settings.difficulty >= 2) {
			starSprite.setPosition(75.0f, 310.0f);
			starSprite.draw(batch);
		}
		if (Settings.difficulty >= 3) {
			starSprite.setPosition(115.0f, 310.0f);
			starSprite.draw(batch);
		}
		font.setColor(Color.BLACK);
		font.setScale(0.9f);
		font.draw(batch, "" + maxLoadText, 330.0f, 291.0f);
		font.draw(batch, "" + breakCountText, 330.0f, 246.0f);
		font.draw(batch, "" + usedPartsText, 330.0f, 201.0f);
		font.draw(batch, "" + scoreText, 330.0f, 155.0f);
		if (scorePositionText != null) {
			font.draw(batch, "" + scorePositionText, 25.0f, 100.0f);
		}
	}

	/**
	 * elapsedSeconds drives the blink timers. It counts from startTime, which setRunning and the
	 * play button set.
	 */
	public final void update(Application screen) {
		float elapsedSeconds = (System.nanoTime() - startTime) / 1.0E9f;
		// Runs the score submission once per tap on the send area. Null means a server error. A
		// non-empty result is shown as the rank line. An empty result leaves the score unsubmitted
		// so it can be tried again.
		if (scoreDialogOpen && !scoreSubmitted) {
			scoreDialogOpen = false;
			String confirmedNick = ScoreStore.fetchRankText(BridgeGame.levelId, scoreText, host.getResourceString(R.string.ScoreDefaultName), host.getResourceString(R.string.ScoreInsertname), BridgeGame.saveMode);
			if (confirmedNick != null) {
				if (confirmedNick.length() > 0) {
					scoreSubmitted = true;
					scorePositionText = host.getResourceString(R.string.ScorePosition) + confirmedNick;
				}
			}
			else if (host != null) {
				host.showToast(host.getResourceString(R.string.SSInternetServerError), 1);
			}
			else {
				Gdx.app.log("Score server connection error", "Please check internet connection.");
			}
		}
		// Second submission path, tried every frame while a nick is confirmed and nothing has been
		// submitted. A non-null but empty result still marks the score submitted here, so the
		// lookup stops repeating.
		if (ScoreStore.confirmNick(host.getResourceString(R.string.ScoreDefaultName)) != null && !scoreSubmitted) {
			String confirmedNick = ScoreStore.fetchRankText(BridgeGame.levelId, scoreText, host.getResourceString(R.string.ScoreDefaultName), host.getResourceString(R.string.ScoreInsertname), BridgeGame.saveMode);
			if (confirmedNick != null) {
				scoreSubmitted = true;
				if (confirmedNick.length() > 0) {
					scorePositionText = host.getResourceString(R.string.ScorePosition) + confirmedNick;
				}
			}
			else if (host != null) {
				host.showToast(host.getResourceString(R.string.SSInternetServerError), 1);
			}
		}
		if (!paused) {
			if (jointSnapped) {
				// blink the broken part between yellow and red
				float blinkSpeed = 5.0f;
				// 5 × t mod 2 flips every 0.2 s. At t = 0.1 the value is 0.5 and the part is
				// yellow. At t = 0.3 it is 1.5 and the part is red.
				if (blinkSpeed * elapsedSeconds % 2.0f < 1.0f) {
					brokenPart.setColor(1.0f, 1.0f, 0.0f);
				}
				else {
					brokenPart.setColor(1.0f, 0.0f, 0.0f);
				}
				// Showing play and maintain lets the player resume from the freeze or go back to
				// editing.
				buttonState[2] = 1;
				buttonState[5] = 1;
			}
			if (phase == 0 && !jointSnapped) {
				if (Settings.soundOn && sounds != null) {
					trainSound.play();
					for (SoundHandle sound : sounds) {
						// Each handle gathers the frame time in milliseconds. Once that passes its
						// duration it is marked not playing, which the bird and creak replay
						// checks read.
						sound.ticks = (int) (Gdx.graphics.getDeltaTime() * 1000.0f) + sound.ticks;
						if (sound.ticks > sound.duration) {
							sound.playing = false;
						}
					}
				}
				// Scaling by 60 turns the frame time into 60 fps frame units. At 60 fps the factor
				// is 1.
				gauges.update(Gdx.graphics.getDeltaTime() * 60.0f);
				float delta = Gdx.graphics.getDeltaTime() * 60.0f;
				spokeWheel.angle = (float) (spokeWheel.angle + 0.3 * delta * spokeWheel.scale);
				if (levelState.locomotive.chassis != null) {
					Vector2 chassisPosition = levelState.locomotive.chassis.getPosition();
					Vector2 chassisVelocity = levelState.locomotive.chassis.getLinearVelocity();
					// On bonus levels the gravity hint blinks while the chassis is between 680
					// and 800 px.
					if (BridgeGame.bonusLevel && chassisPosition.x * 10.0f > 680.0f && chassisPosition.x * 10.0f < 800.0f && 5.0f * elapsedSeconds % 2.0f < 1.0f) {
						gravityHint = true;
					}
					else {
						gravityHint = false;
					}
					// From 680 to 1320 px the device tilt steers gravity. Accelerometer Y / 4 sets
					// the sideways pull. Below 490 px the accelerometer X is also subtracted from
					// the downward pull.
					if (BridgeGame.bonusLevel && chassisPosition.x * 10.0f > 680.0f && chassisPosition.x * 10.0f < 1320.0f) {
						gravity.x = screen.getInput().getAccelerometerY() / 4.0f;
						if (chassisPosition.y * 10.0f > 490.0f) {
							gravity.y = -VehicleType.spawnTable[BridgeGame.levelId - 1].weight - Settings.difficulty;
						}
						else {
							gravity.y = -screen.getInput().getAccelerometerX() - VehicleType.spawnTable[BridgeGame.levelId - 1].weight - Settings.difficulty;
						}
						world.world.setGravity(gravity);
						if (elapsedSeconds * 5.0f % 2.0f < 1.0f) {
							tiltHint = true;
						}
						else {
							tiltHint = false;
						}
					}
					else {
						gravity.x = 0.0f;
						// Base gravity is −(weight + difficulty). Difficulty 1 adds 0.7 and
						// difficulty 2 adds 0.2. With weight w: difficulty 1 gives −w − 0.3,
						// difficulty 2 gives −w − 1.8, difficulty 3 gives −w − 3.
						gravity.y = -VehicleType.spawnTable[BridgeGame.levelId - 1].weight - Settings.difficulty;
						if (Settings.difficulty == 1) {
							gravity.y = (float)(gravity.y + 0.7);
						}
						if (Settings.difficulty == 2) {
							gravity.y = (float)(gravity.y + 0.2);
						}
						world.world.setGravity(gravity);
						tiltHint = false;
					}
					// the gravity vector is reused as the push impulse
					gravity.x = 15.0f;
					gravity.y = 0.0f;
					// While the chassis is left of x = 0 it gets a 15-unit push every frame,
					// except for armored vehicles.
					if (chassisPosition.x < 0.0f && !VehicleType.spawnTable[BridgeGame.levelId - 1].type.isArmored()) {
						levelState.locomotive.chassis.applyLinearImpulse(gravity, levelState.locomotive.chassis.getWorldCenter(), true);
					}
					// Every 4 s of stuckTimer the chassis position is sampled, and
					// less than 0.5 units of progress past x = 0 fails the level.
					if (levelState.locomotive.stuckTimer >= 4.0f) {
						// stuck check: fail if barely moved since the last sample
						if (chassisPosition.x - levelState.locomotive.lastSample.x < 0.5f && chassisPosition.x > 0.0f) {
							endLevel(false);
							phase = -1;
						}
						levelState.locomotive.lastSample.x = chassisPosition.x;
						levelState.locomotive.lastSample.y = chassisPosition.y;
						levelState.locomotive.stuckTimer = 0.0f;
					}
					else {
						levelState.locomotive.stuckTimer += Gdx.graphics.getDeltaTime();
					}
					// The level fails when the chassis drops to y <= 0, when a trailing car
					// does, or when the vehicle runs 1000 px beyond the level width.
					if ((chassisPosition.y <= 0.0f || hasPartBelowGround()) && phase == 0) {
						endLevel(false);
						phase = -1;
					}
					// Driving 1000 px past the level width without completing counts as a failure.
					if (chassisPosition.x * 10.0f > BridgeGame.levelWidth + 1000 && phase == 0) {
						endLevel(false);
						phase = -1;
					}
					// A fall faster than 6 units/s triggers the scream. The blocked flag of the
					// handle stops it.
					if (chassisVelocity.y < -6.0f && Settings.soundOn && sounds != null && !screamSound.blocked) {
						screamSound.play();
					}
					if (BridgeGame.bonusLevel && chassisVelocity.y > 4.4) {
						if (Settings.soundOn && sounds != null && !incSound.blocked) {
							incSound.play();
						}
					}
					// The level completes only when the chassis and every trailing car are
					// past the level width. The phase != 1 check makes this run once.
					if (chassisPosition.x * 10.0f > BridgeGame.levelWidth && allPartsPastGoal() && phase != 1) {
						endLevel(true);
						if (Settings.soundOn && sounds != null) {
							bellSound.play();
						}
						phase = 1;
						// Prefabs, girders and ropes all count as used pieces for the parts ratio.
						int usedPieces = BridgeGame.usedGirders + BridgeGame.usedRopes;
						int allUsedPieces = BridgeGame.usedPrefabs + usedPieces;
						maxLoadText = "" + (int) maxLoad;
						breakCountText = "" + breakCount;
						usedPartsText = allUsedPieces + "/" + BridgeGame.totalPieces;
						float loadRatio;
						// The load ratio is 1000 / maxLoad, capped at 3, so any peak below about
						// 333 earns the full 1500. If no load was recorded, the cap is used.
						if (maxLoad != 0.0f) {
							loadRatio = 1000.0f / maxLoad;
						}
						else {
							loadRatio = 3.0f;
						}
						loadRatio = loadRatio > 3.0f ? 3.0f : loadRatio;
						// Integer division applies to the parts and break terms. Example: maxLoad
						// 500 gives ratio 2 and 1000 points. 20 total pieces over 10 used gives
						// 2300. Difficulty 1 with 2 breaks costs 1000. Total 2300, then +100 for
						// difficulty 1 gives 2400.
						float score = 500.0f * loadRatio + BridgeGame.totalPieces * 1150 / allUsedPieces - 500 / Settings.difficulty * breakCount;
						if (score < 0.0f) {
							score = 0.0f;
						}
						// The divide by 8 for saveMode 1 comes before the difficulty bonus, so the
						// bonus is not reduced.
						if (BridgeGame.saveMode == 1) {
							score /= 8.0f;
						}
						if (Settings.difficulty == 1) {
							score += 100.0f;
						}
						if (Settings.difficulty == 2) {
							score = (float) (score * 1.2) + 200.0f;
						}
						if (Settings.difficulty == 3) {
							score = (float) (score * 1.44) + 500.0f;
						}
						scoreText = "" + (int) score;
						// Only saveMode 0 stores the result in ScoreStore.
						if (BridgeGame.saveMode == 0) {
							ScoreStore.saveLevelScore(BridgeGame.levelId, (int) score, (int) maxLoad, breakCount, VehicleType.spawnTable[BridgeGame.levelId - 1], BridgeGame.usedGirders, BridgeGame.usedRopes, BridgeGame.usedPrefabs, Settings.difficulty);
						}
						if (host != null) {
							host.setBusy(true);
						}
					}
					// Both calls need a live chassis. checkJointStress below runs even after the
					// chassis is gone, as long as phase is 0.
					breakLooseJoints();
					clampCamera(chassisPosition.x * 10.0f);
				}
				checkJointStress();
			}
			else if (levelState.locomotive.chassis != null) {
				clampCamera(levelState.locomotive.chassis.getPosition().x * 10.0f);
			}
			else if (crashPoint != null) {
				clampCamera(crashPoint.x * 10.0f);
			}
		}
	}

	/**
	 * Converts a followed x position in pixels into the camera x. Example: levelWidth 2000, anchor
	 * 1000, scroll 0 gives target 640 (within 0..1280), so camera x is −640. An anchor at 200
	 * gives target 0 plus the scroll.
	 */
	private void clampCamera(float anchorX) {
		if (scrollOffset < -BridgeGame.levelWidth - 360) {
			scrollOffset = -BridgeGame.levelWidth - 360;
		}
		// This upper bound stops the user from scrolling the view past the level end relative to
		// the anchor.
		if (scrollOffset > BridgeGame.levelWidth - anchorX - 360.0f) {
			scrollOffset = BridgeGame.levelWidth - anchorX - 360.0f;
		}
		float buffer = anchorX - 360.0f;
		// follow the anchor plus the user's scroll, kept inside the level bounds
		float target = (buffer < 0.0f ? 0.0f : buffer) + scrollOffset;
		if (target < 0.0f) {
			target = 0.0f;
		}
		if (target > BridgeGame.levelWidth - 720) {
			target = BridgeGame.levelWidth - 720;
		}
		camera.position.x = -target;
	}

	/**
	 * Skips index 0 and checks the rest. On bonus levels it always returns false.
	 */
	private boolean hasPartBelowGround() {
		if (!BridgeGame.bonusLevel) {
			for (int index = 1; index < levelState.bogies.size(); index++) {
				if (levelState.bogies.get(index).chassis.getPosition().y < 0.0f) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true on bonus levels and when there is at most one entry.
	 */
	private boolean allPartsPastGoal() {
		if (!BridgeGame.bonusLevel) {
			for (int index = 1; index < levelState.bogies.size(); index++) {
				if (levelState.bogies.get(index).chassis.getPosition().x * 10.0f < BridgeGame.levelWidth) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Walks neighbouring pairs front to back and checks each front entry's hitch. bogies must have
	 * at least one entry, because get(0) is called before any check.
	 */
	private void breakLooseJoints() {
		Vehicle previousPiece = levelState.bogies.get(0);
		if (previousPiece != null) {
			Vector2 previousPosition = previousPiece.chassis.getPosition();
			for (int index = 1; index < levelState.bogies.size(); index++) {
				Vehicle currentPiece = levelState.bogies.get(index);
				Vector2 currentPosition = currentPiece.chassis.getPosition();
				// dst2 is the squared distance. A hitch breaks when two neighbouring cars drift
				// further apart than the front car's hitch distance + 10 (squared units).
				if (previousPiece.hitch != null && currentPosition.dst2(previousPosition) > previousPiece.hitchDistanceSquared + 10.0f) {
					Gdx.app.log("tag", "Conn-Joint breaks");
					levelState.world.destroyJoint(previousPiece.hitch);
					previousPiece.hitch = null;
				}
				previousPosition = currentPosition;
				previousPiece = currentPiece;
			}
		}
	}

	/**
	 * Stores the position truncated to int in slot index × 3 and the next slot, and clears the
	 * visibility flag. onTap tests a fixed 64x64 box from this corner.
	 */
	private void placeButton(Sprite sprite, int index, float x, float y) {
		sprite.setPosition(x, y);
		buttonState[index * 3] = (int) x;
		buttonState[index * 3 + 1] = (int) y;
		buttonState[index * 3 + 2] = 0;
	}

	@Override
	public final void beginContact(Contact contact) {
		Object userDataA = contact.getFixtureA().getBody().getUserData();
		Object userDataB = contact.getFixtureB().getBody().getUserData();
		// A contact is a crash only if both bodies carry user data, the chassis exists and it
		// is falling faster than 6 units/s. Only the first one counts.
		if (userDataA != null && userDataB != null && levelState.locomotive.chassis != null && levelState.locomotive.chassis.getLinearVelocity().y < -6.0f && !crashed) {
			// Takes the first contact point. If it is not at least 5 units below the chassis
			// centre, it moves halfway toward the chassis. Example: point (30, 8) with chassis at
			// (32, 10) becomes (31, 9).
			crashPoint = contact.getWorldManifold().getPoints()[0].cpy();
			if (crashPoint.y > levelState.locomotive.chassis.getPosition().y - 5.0f) {
				crashPoint.x = (crashPoint.x + levelState.locomotive.chassis.getPosition().x) / 2.0f;
				crashPoint.y = (crashPoint.y + levelState.locomotive.chassis.getPosition().y) / 2.0f;
			}
			if (Settings.soundOn && sounds != null) {
				explodeSound.play();
			}
			crashed = true;
		}
	}

	@Override
	public final void endContact(Contact contact) {
	}

	@Override
	public final void preSolve(Contact contact, Manifold oldManifold) {
	}

	@Override
	public final void postSolve(Contact contact, ContactImpulse impulse) {
	}

	/**
	 * Starting resets the blink clock and builds the simulation from BridgeGame.selectedJoints.
	 * Stopping only clears the flag.
	 */
	public final void setRunning(boolean active) {
		running = active;
		if (running) {
			startTime = System.nanoTime();
			levelState.startSimulation(BridgeGame.selectedJoints);
		}
		Gdx.app.log("", "Pezzi.size()=" + BridgeGame.selectedJoints.size());
	}

	/**
	 * Reaction forces are read with an inverse time step of 1 and compared as squared lengths. The
	 * 1950 limit (3950 for slots 3 and 4) applies to squared force.
	 */
	private void checkJointStress() {
		if (levelState.world.getJointCount() > 0) {
			int snappedJoints = 0;
			for (int index = 0; index < levelState.links.size(); index++) {
				Coupling coupling = levelState.links.get(index);
				float forceA;
				if (coupling.frontJoint != null) {
					forceA = coupling.frontJoint.getReactionForce(1.0f).len2();
				}
				else {
					forceA = 0.0f;
				}
				float forceB;
				if (coupling.rearJoint != null) {
					forceB = coupling.rearJoint.getReactionForce(1.0f).len2();
				}
				else {
					forceB = 0.0f;
				}
				float forceC;
				if (coupling.leftJoint != null) {
					forceC = coupling.leftJoint.getReactionForce(1.0f).len2();
				}
				else {
					forceC = 0.0f;
				}
				float forceD;
				if (coupling.rightJoint != null) {
					forceD = coupling.rightJoint.getReactionForce(1.0f).len2();
				}
				else {
					forceD = 0.0f;
				}
				float breakThreshold = 1950.0f;
				if (coupling.slot == 3) {
					breakThreshold = 3950.0f;
				}
				if (coupling.slot == 4) {
					breakThreshold = 3950.0f;
				}
				if (forceA > breakThreshold) {
					levelState.world.destroyJoint(coupling.frontJoint);
					if (Settings.soundOn && sounds != null) {
						breakSound.play();
					}
					coupling.frontJoint = null;
					breakCount++;
					snappedJoints++;
				}
				if (forceB > breakThreshold) {
					levelState.world.destroyJoint(coupling.rearJoint);
					if (Settings.soundOn && sounds != null) {
						breakSound.play();
					}
					coupling.rearJoint = null;
					breakCount++;
					snappedJoints++;
				}
				// Left and right joint breaks play the sound but do not change breakCount,
				// snappedJoints or maxLoad.
				if (forceC > breakThreshold) {
					levelState.world.destroyJoint(coupling.leftJoint);
					if (Settings.soundOn && sounds != null) {
						breakSound.play();
					}
					coupling.leftJoint = null;
				}
				if (forceD > breakThreshold) {
					levelState.world.destroyJoint(coupling.rightJoint);
					if (Settings.soundOn && sounds != null) {
						breakSound.play();
					}
					coupling.rightJoint = null;
				}
				// In stop-motion mode the scan ends at the first coupling whose front or rear
				// joint snapped. Couplings after it are not checked this frame.
				if (Settings.stopMotion && snappedJoints > 0) {
					jointSnapped = true;
					coupling.part.setColor(1.0f, 1.0f, 0.0f);
					brokenPart = coupling.part;
					if (Settings.soundOn && sounds != null) {
						trainSound.stop();
					}
					return;
				}
				if (forceA > maxLoad) {
					maxLoad = forceA;
				}
				if (forceB > maxLoad) {
					maxLoad = forceB;
				}
				if (Settings.soundOn) {
					// The 50 limit is also compared against squared force.
					if (sounds != null && (forceA > 50.0f || forceB > 50.0f)) {
						// Creaks wait for both creak sounds to be idle for three times their
						// duration. Then 1% of frames play one: the top 0.5% of rolls get
						// creakSound.
						if (!creak2Sound.playing && !creakSound.playing && creak2Sound.ticks > creak2Sound.duration * 3 && creakSound.ticks > creakSound.duration * 3) {
							double roll = Math.random();
							if (roll > 0.99) {
								if (roll > 0.995) {
									creakSound.play();
								}
								else {
									creak2Sound.play();
								}
							}
						}
					}
				}
				if (Settings.stress) {
					// tint the part by the larger of its two main joint loads
					float stressForce = forceB > forceA ? forceB : forceA;
					// Example: a squared load of 60 gives 0.3. Unlocked parts and slot 2 parts get
					// (0.9, 0.6, 0.6). Other locked parts cap at 1.0 and go from black to full
					// red.
					float stressScale = stressForce / 200.0f;
					if (!coupling.locked || coupling.slot == 2) {
						if (stressScale > 0.4f) {
							stressScale = 0.4f;
						}
						coupling.part.setColor(stressScale + 0.6f, 0.6f, 0.6f);
					}
					else {
						if (stressScale > 1.0f) {
							stressScale = 1.0f;
						}
						coupling.part.setColor(stressScale, 0.0f, 0.0f);
					}
				}
			}
		}
	}

	/**
	 * Records where a drag starts. It always returns false.
	 */
	public final boolean setLastX(int x) {
		lastX = x;
		return false;
	}

	/**
	 * Dragging right by 30 px lowers scrollOffset by 30, which lowers the camera target and shows
	 * the part of the level further left.
	 */
	public final boolean onDrag(int x) {
		float delta = x - lastX;
		if (delta != 0.0f) {
			lastX = x;
			scrollOffset -= delta;
		}
		return false;
	}

	/**
	 * While paused, any tap only unpauses. Otherwise the last visible button under the point wins.
	 * Play resumes from a snap freeze in stop-motion mode, or else resets and restarts. Maintain
	 * resets and stops the run. Next returns true to the caller. A tap on the send area while
	 * complete queues a score submission.
	 */
	public final boolean onTap(int x, int y) {
		if (!paused) {
			int selectedButton = -1;
			for (int i = 0; i < 3; i++) {
				if (buttonState[i * 3 + 2] == 1 && x > buttonState[i * 3] && x < buttonState[i * 3] + 64 && y > buttonState[i * 3 + 1] && y < buttonState[i * 3 + 1] + 64) {
					selectedButton = i;
				}
			}
			if (selectedButton != -1) {
				if (selectedButton == 0) {
					if (Settings.stopMotion && phase == 0) {
						jointSnapped = false;
					}
					else {
						reset();
						startTime = System.nanoTime();
						levelState.startSimulation(BridgeGame.selectedJoints);
					}
				}
				if (selectedButton == 1) {
					reset();
					if (host != null) {
						host.setBusy(false);
					}
					running = false;
				}
				if (selectedButton == 2) {
					return true;
				}
			}
			if (phase == 1 && x > 220 && x < 460 && y > 50 && y < 110) {
				scoreDialogOpen = true;
			}
			return false;
		}
		paused = false;
		return false;
	}

	/**
	 * Destroys every joint before any body, using arrays collected first so the world is not
	 * changed while being walked. It then rebuilds the ground, silences sounds and returns every
	 * flag and counter to the start state.
	 */
	final void reset() {
		com.badlogic.gdx.utils.Array<Joint> worldJoints = new com.badlogic.gdx.utils.Array<Joint>();
		levelState.world.getJoints(worldJoints);
		for (Joint joint : worldJoints) {
			if (joint != null) {
				levelState.world.destroyJoint(joint);
			}
		}
		com.badlogic.gdx.utils.Array<Body> worldBodies = new com.badlogic.gdx.utils.Array<Body>();
		levelState.world.getBodies(worldBodies);
		for (Body body : worldBodies) {
			if (body != null) {
				levelState.world.destroyBody(body);
			}
		}
		Gdx.app.log("jn bn", levelState.world.getJointCount() + " " + levelState.world.getBodyCount());
		for (Link link : BridgeGame.selectedJoints) {
			link.bodyB = null;
			link.bodyA = null;
		}
		parts.clear();
		levelState.links.clear();
		world.createGround();
		if (Settings.soundOn && sounds != null) {
			for (SoundHandle sound : sounds) {
				sound.stop();
			}
		}
		crashed = false;
		failElapsed = 0.0f;
		buttonState[8] = buttonState[5] = buttonState[2] = 0;
		phase = 0;
		maxLoad = 0.0f;
		breakCount = 0;
		scorePositionText = null;
		gravityHint = false;
		scoreSubmitted = false;
		scoreDialogOpen = false;
		jointSnapped = false;
		scrollOffset = 0.0f;
		if (hasBirds) {
			for (int index = 0; index < 6; index++) {
				birds[index].position.x = birds[index].startX + (float) Math.random() * 25.0f - 12.0f;
				birds[index].position.y = birds[index].startY + (float) Math.random() * 8.0f - 4.0f;
				birds[index].region = birdFrame;
			}
		}
		birdsFlying = false;
		birdsDone = false;
	}

	/**
	 * Freezes the vehicle and stops the engine loop. Play and maintain are always shown, next only
	 * on success. birdsDone stops the bird updates.
	 */
	private void endLevel(boolean levelComplete) {
		if (levelState.locomotive.chassis != null) {
			levelState.locomotive.chassis.setActive(false);
		}
		levelState.locomotive.rearWheel.setActive(false);
		levelState.locomotive.frontWheel.setActive(false);
		if (Settings.soundOn && sounds != null) {
			trainSound.stop();
		}
		buttonState[2] = 1;
		buttonState[5] = 1;
		if (levelComplete) {
			buttonState[8] = 1;
		}
		birdsDone = true;
	}

	/**
	 * Sounds always stop, but the paused flag and its overlay only apply while the level is
	 * running.
	 */
	final void pause() {
		if (Settings.soundOn && sounds != null) {
			for (SoundHandle sound : sounds) {
				sound.stop();
			}
		}
		if (phase == 0) {
			paused = true;
		}
	}

	/**
	 * Releases what the constructor created. The sprites and font passed to bindAssets are not
	 * disposed here.
	 */
	public final void dispose() {
		hudBatch.dispose();
		worldBatch.dispose();
		vehicleAtlas.dispose();
		scoreAtlas.dispose();
		explosionTexture.dispose();
		if (hasBirds) {
			birdTexture.dispose();
		}
		birds = null;
		renderer.dispose();
		if (Settings.soundOn && sounds != null) {
			for (SoundHandle sound : sounds) {
				sound.sound.dispose();
			}
		}
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * Also hands the vehicle sprites to the given VehicleRenderer, so it draws with the same
	 * sprites chosen for this level.
	 */
	final void bindAssets(Sprite backdrop, Sprite overlayA, Sprite overlayB, BitmapFont font, GameHost host, VehicleRenderer trains) {
		this.backdrop = backdrop;
		this.overlayA = overlayA;
		this.overlayB = overlayB;
		this.font = font;
		this.host = host;
		trains.vehicleSprite = partSpriteA;
		trains.trailerSprite = partSpriteC;
		trains.trailer2Sprite = partSpriteD;
	}
}
