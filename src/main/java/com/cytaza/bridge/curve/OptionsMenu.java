/*
 * Shows a two-page options screen in a fixed 720×480 space and edits the shared Settings fields
 * directly. The constructor copies Settings into local flags; each touch handler changes a
 * Settings field and then refreshes the matching flag, and render draws frames, labels, check
 * marks and level markers only from those flags. When stressLocked is set, the stress strip on the
 * first page opens a second page holding stress and, if available, stop motion. Nothing is written
 * to storage until setPaused(false).
 */
package com.cytaza.bridge.curve;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.cytaza.bridge.beta.R;

/**
 * Options menu screen with grid precision, difficulty, scrolling/tilting,
 * drawing info, and stress toggle. Handles touch input for all options,
 * renders via VehicleRenderer backdrop, and saves settings when closed.
 */
public final class OptionsMenu {
	/**
	 * When false, stop motion is forced off at construction and its row is neither drawn nor
	 * touchable.
	 */
	public static boolean stopMotionAvailable = false;
	/**
	 * When true, the first page's bottom strip switches pages instead of toggling stress, and an
	 * animated pulse is drawn on each page.
	 */
	public static boolean stressLocked = false;

	BitmapFont font;
	VehicleRenderer backdrop;

	BridgeGame.GameHost strings;
	
	Sprite diffSprite;
	Sprite checkSprite;
	
	/**
	 * Selects which page render draws and which hit bands the touch handlers use.
	 */
	boolean mainPage;
	/**
	 * Cumulative flags: normal is set for difficulty 2 or more and hard for 3 or more, so render
	 * draws one, two or three markers.
	 */
	boolean normalDifficulty, hardDifficulty, highPrecision;
	boolean scrollTiltEnabled;
	boolean stressEnabled;
	boolean drawingEnabled;
	boolean stopMotionEnabled;
	public boolean paused;
	/**
	 * Seconds added up for the pulse; it only advances while stressLocked is set.
	 */
	float animTime;
	
	private boolean isEnabled;
	
	private final SpriteBatch batch;
	
	public static void reset() {
	}
	
	public OptionsMenu(BitmapFont font, TextureAtlas atlas, VehicleRenderer backdrop, BridgeGame.GameHost strings) {
		batch = new SpriteBatch();
		mainPage = true;
		animTime = 0;

		paused = false;
		
		this.font = font;
		this.backdrop = backdrop;
		this.strings = strings;
		
		this.diffSprite = atlas.createSprite("diff");
		diffSprite.setPosition(379, 318);
		diffSprite.setSize(28, 28);
		
		this.checkSprite = atlas.createSprite("check");
		checkSprite.setPosition(0, 0);
		checkSprite.setSize(28, 28);
		checkSprite.setColor(1, 1, 0, 1);
		
		this.scrollTiltEnabled = com.cytaza.bridge.b.Settings.viewfinder;
		this.stressEnabled = com.cytaza.bridge.b.Settings.stress;
		this.drawingEnabled = com.cytaza.bridge.b.Settings.drawingInfo;
        this.stopMotionEnabled = stopMotionAvailable ? com.cytaza.bridge.b.Settings.stopMotion : false;
		
		this.setDifficulty(com.cytaza.bridge.b.Settings.difficulty);
		this.setPrecision(com.cytaza.bridge.b.Settings.gridSize);
	}
	
	/**
	 * Difficulty 2 sets only normalDifficulty, 3 sets both flags, and 1 or lower clears both.
	 */
	private void setDifficulty(int i) {
		if (i > 1) {
			normalDifficulty = true;
		} else {
			normalDifficulty = false;
		}
		
		if (i > 2) {
			hardDifficulty = true;
		} else {
			hardDifficulty = false;
		}
	}
	
	/**
	 * Grid size 2 or more counts as high precision.
	 */
	private void setPrecision(int i) {
		if (i > 1) {
			highPrecision = true;
		} else {
			highPrecision = false;
		}
	}
	
	public static boolean isEnabled() {
		return false;
	}
	
	/**
	 * Settings are saved only on the switch to unpaused, so toggles made while paused persist at
	 * that point.
	 */
	public final void setPaused(boolean value) {
		paused = value;
		if (!paused) {
			com.cytaza.bridge.b.Settings.save();
		}
	}
	
	/**
	 * Hit areas are y bands with strict bounds, so touches at exactly 390, 280, 270, 210 or 130,
	 * and in the gaps 270–280 and 80–130, hit nothing. Example: (600, 300) on the first page lands
	 * in the difficulty band with x past 520, so difficulty becomes 3 and both flags are set.
	 * Always returns false.
	 */
	public final boolean handleTouch(int x, int y) {
		if (mainPage) {
			if (y > 390 && y < 480) {
				if (x < 390) {
					com.cytaza.bridge.b.Settings.gridSize = 1;
				} else {
					com.cytaza.bridge.b.Settings.gridSize = 2;
				}
				this.setPrecision(com.cytaza.bridge.b.Settings.gridSize);
			}
			if (y > 280 && y < 390) {
				if (x < 390) {
					com.cytaza.bridge.b.Settings.difficulty = 1;
				} else if (x > 520) {
					com.cytaza.bridge.b.Settings.difficulty = 3;
				} else {
					com.cytaza.bridge.b.Settings.difficulty = 2;
				}
				this.setDifficulty(com.cytaza.bridge.b.Settings.difficulty);
			}
			if (y > 210 && y < 270) {
				com.cytaza.bridge.b.Settings.viewfinder = !com.cytaza.bridge.b.Settings.viewfinder;
				scrollTiltEnabled = com.cytaza.bridge.b.Settings.viewfinder;
			}
			if (y > 130 && y < 210) {
				com.cytaza.bridge.b.Settings.drawingInfo = !com.cytaza.bridge.b.Settings.drawingInfo;
				drawingEnabled = com.cytaza.bridge.b.Settings.drawingInfo;
			}
			// With stress locked this band switches to the second page; otherwise it toggles
			// stress.
			if (y < 80) {
				if (!stressLocked) {
					com.cytaza.bridge.b.Settings.stress = !com.cytaza.bridge.b.Settings.stress;
					stressEnabled = com.cytaza.bridge.b.Settings.stress;
				} else {
					mainPage = false;
				}
			}
		} else {
			if (y > 320 && y < 410) {
				com.cytaza.bridge.b.Settings.stress = !com.cytaza.bridge.b.Settings.stress;
				stressEnabled = com.cytaza.bridge.b.Settings.stress;
			}
			if (stopMotionAvailable) {
				if (y > 230 && y < 310) {
					com.cytaza.bridge.b.Settings.stopMotion = !com.cytaza.bridge.b.Settings.stopMotion;
					stopMotionEnabled = com.cytaza.bridge.b.Settings.stopMotion;
				}
			}
			// On the second page any touch above 420 returns to the first page.
			if (y > 420) {
				mainPage = true;
			}
		}
		
		return false;
	}
	
	public final void render() {
		// Resetting the projection each frame keeps all drawing in 720×480 units regardless of
		// screen size.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 720, 480);
		
		GL10 gl = Gdx.app.getGraphics().getGL10();
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		// Backdrop shapes are drawn with GL blending before the sprite batch starts, so text and
		// sprites land on top of them.
		backdrop.drawBackground(gl);
		if (stressLocked) {
			if (mainPage) {
				backdrop.drawPulse(gl, 20, 1, animTime);
			} else {
				backdrop.drawPulse(gl, 430, 0, animTime);
			}
			animTime += Gdx.graphics.getDeltaTime();
		}
		
		if (mainPage) {
			backdrop.drawFrame(gl, 332, 406, 71);
			backdrop.drawFrame(gl, 332, 318, 105);
			backdrop.drawFrame(gl, 36, 230, 14);
			backdrop.drawFrame(gl, 36, 142, 14);
			if (!stressLocked) {
				backdrop.drawFrame(gl, 36, 54, 14);
			}
		} else {
			backdrop.drawFrame(gl, 36, 362, 14);
			if (stopMotionAvailable) {
				backdrop.drawFrame(gl, 36, 274, 14);
			}
		}
		gl.glDisable(GL10.GL_BLEND);
		
		// Text goes in one batch pass and check marks and markers in a second; titles use scale
		// 0.85 (difficulty 0.8) and descriptions 0.52.
		batch.begin();
		font.setScale(0.85f);
		font.setColor(0.992f, 0.823f, 0.152f, 1f);
		
		if (mainPage) {
			font.draw(batch, strings.getResourceString(R.string.OptionsGrid), 32.0f, 428.0f);
			font.setScale(0.8f);
			font.draw(batch, strings.getResourceString(R.string.OptionsDifficulty), 32.0f, 428.0f - 88.0f);
			
			font.setScale(0.85f);
			font.draw(batch, strings.getResourceString(R.string.OptionsScrollingTilting), 82.0f, 428.0f - 176.0f);
			font.draw(batch, strings.getResourceString(R.string.OptionsDrawing), 82.0f, 428.0f - 264.0f);
			if (!stressLocked)  {
				font.draw(batch, strings.getResourceString(R.string.OptionsStress), 82.0f, 428.0f - 352.0f);
			}
		} else {
			font.draw(batch, strings.getResourceString(R.string.OptionsStress), 82.0f, 428.0f - 44.0f);
			if (stopMotionAvailable) {
				font.draw(batch, strings.getResourceString(R.string.OptionsStopMotion), 82.0f, 428.0f - 132.0f);
			}
		}
		
		font.setScale(0.52f);
		if (mainPage) {
			font.draw(batch, strings.getResourceString(R.string.OptionsGridDesc), 35.0f, 428.0f - 40.0f);
			font.draw(batch, strings.getResourceString(R.string.OptionsDifficultyDesc), 35.0f, 428.0f - 128.0f);
			font.draw(batch, strings.getResourceString(R.string.OptionsScrollingTiltingDesc), 35.0f, 428.0f - 216.0f);
			font.draw(batch, strings.getResourceString(R.string.OptionsDrawingDesc), 35.0f, 428.0f - 304.0f);
			if (!stressLocked)  {
				font.draw(batch, strings.getResourceString(R.string.OptionsStressDesc), 35.0f, 428.0f - 392.0f);
			}
		} else {
			font.draw(batch, strings.getResourceString(R.string.OptionsStressDesc), 35.0f, 428.0f - 84.0f);
			if (stopMotionAvailable) {
				font.draw(batch, strings.getResourceString(R.string.OptionsStopMotionDesc), 35.0f, 428.0f - 172.0f);
			}
		}
		
		batch.end();
		
		batch.begin();
		batch.setColor(Color.WHITE);
		
		if (mainPage) {		
			if (scrollTiltEnabled) {
				checkSprite.setPosition(38, 428 - 196);
				checkSprite.draw(batch);
			}
			
			if (drawingEnabled) {
				checkSprite.setPosition(38, 428 - 284);
				checkSprite.draw(batch);
			}

			if (!stressLocked && stressEnabled) {
				checkSprite.setPosition(38, 428 - 372);
				checkSprite.draw(batch);
			}
		} else {
			if (stressEnabled) {
				checkSprite.setPosition(38, 428 - 64);
				checkSprite.draw(batch);
			}
			if (stopMotionEnabled) {
				checkSprite.setPosition(38, 428 - 152);
				checkSprite.draw(batch);
			}
		}
		
		// The first difficulty marker is always drawn, normal adds a second and hard a third; the
		// label at x 552 names the highest level reached.
		if (mainPage) {
			diffSprite.setPosition(336, 428 - 110);
			diffSprite.draw(batch);
			font.setScale(0.70f);
			font.setColor(0.992f, 0.823f, 0.152f, 1f);
			if (normalDifficulty) {
				diffSprite.setPosition(424, 428 - 110);
				diffSprite.draw(batch);
				if (hardDifficulty) {
					diffSprite.setPosition(514, 428 - 110);
					diffSprite.draw(batch);
					font.draw(batch, strings.getResourceString(R.string.HighscoreHard), 520.0f + 32, 428.0f - 88.0f);
				} else {
					font.draw(batch, strings.getResourceString(R.string.HighscoreNormal), 520.0f + 32, 428.0f - 88.0f);
				}
			} else {
				font.draw(batch, strings.getResourceString(R.string.HighscoreEasy), 520.0f + 32, 428.0f - 88.0f);
			}
			
			diffSprite.setPosition(334, 428 - 22);
			diffSprite.draw(batch);
			
			// Same scheme for precision: a second marker only when high, with its label at x 490.
			if (highPrecision) {
				diffSprite.setPosition(424, 428 - 22);
				diffSprite.draw(batch);
				font.draw(batch, strings.getResourceString(R.string.OptionsPrecisionHigh), 458.0f + 32, 428.0f);
			} else {
				font.draw(batch, strings.getResourceString(R.string.OptionsPrecisionNormal), 458.0f + 32, 428.0f);
			}
		}
		
		batch.end();
	}
	
	/**
	 * Uses the same grid and difficulty bands as handleTouch but none of the toggles or page
	 * switches, so calling it again for the same touch never flips a checkbox.
	 */
	public final boolean handleTouchPartial(int x, int y) {
		if (mainPage) {
			if (y > 390 && y < 480) {
				if (x < 390) {
					com.cytaza.bridge.b.Settings.gridSize = 1;
				} else {
					com.cytaza.bridge.b.Settings.gridSize = 2;
				}
				this.setPrecision(com.cytaza.bridge.b.Settings.gridSize);
			}
			if (y > 280 && y < 390) {
				if (x < 390) {
					com.cytaza.bridge.b.Settings.difficulty = 1;
				} else if (x > 520) {
					com.cytaza.bridge.b.Settings.difficulty = 3;
				} else {
					com.cytaza.bridge.b.Settings.difficulty = 2;
				}
				this.setDifficulty(com.cytaza.bridge.b.Settings.difficulty);
			}
		}
		return false;
	}
	
	/**
	 * Frees only the batch built in the constructor; the font, atlas sprites and backdrop passed
	 * in are not disposed here.
	 */
	public final void dispose() {
		batch.dispose();
	}
	
	public final boolean isPaused() {
		return paused;
	}
}
