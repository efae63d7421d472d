/*
 * Plays levels in GameStarter through GameRun, which steps the game in frames and feeds it taps,
 * drags, key and stylus events; each test then checks BridgeGame's state. Several counters and
 * level facts live as statics on BridgeGame, such as levelId, usedGirders, usedRopes and
 * usedPrefabs, so each test reads them after creating its own run. Every run is closed at the end
 * of its test. The save test relies on the bridge being written when a run is closed.
 */
package com.cytaza.bridge.curve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cytaza.bridge.beta.GameRun;
import com.cytaza.bridge.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** Levels played in GameStarter on the GL device stand-in (libGDX natives: x86 only). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h480dp-land-mdpi")
public class GamePlayTest {
	// the placeholder levels: banks up to y 200, the gap from x 400 to 640, pins on both
	static final int LEFT = 400, RIGHT = 640, TOP = 200;

	@Test
	public void theLevelsLoadRunAndShowTheirTutorials() throws Exception {
		// Level 25 loads as level id 7, and level 7 shows no tutorial. On levels 7 and 25 the goal
		// point may lie up to 54 away from TOP.
		int[] levels = { 1, 3, 7, 16, 25 };
		for (int level : levels) {
			GameRun run = new GameRun(level);
			run.frames(10);
			BridgeGame game = run.game();
			assertTrue(game.inputReady);
			assertEquals(level == 25 ? 7 : level, BridgeGame.levelId);
			assertEquals(1024, BridgeGame.levelWidth);
			assertEquals(6, game.pinPoints.size());
			assertEquals(TOP, (int) BridgeGame.goalPoint.y, level == 7 || level == 25 ? 54 : 0);
			assertEquals(level != 7, run.tutorialView() != null);
			if (level == 1) {
				// three pages, each OK button leading on to the next
				for (int page = 0; page < 3; page++) {
					View shown = run.tutorialView();
					shown.findViewById(R.id.button1).performClick();
					assertEquals(View.GONE, shown.getVisibility());
					if (page < 2)
						assertNotSame(shown, run.tutorialView());
					else
						assertSame(shown, run.tutorialView());
				}
			}
			run.close();
		}
	}

	/**
	 * usedGirders is static on BridgeGame, so it reflects whichever run was created last.
	 */
	static int girders() {
		return BridgeGame.usedGirders;
	}

	@Test
	public void girdersAreDrawnFromPinsAndCountedAgainstTheBudget() throws Exception {
		GameRun run = new GameRun(1);
		BridgeGame game = run.game();
		run.drag(LEFT, TOP, LEFT + 80, TOP);
		assertEquals(1, game.joints.size());
		assertEquals(1, girders());
		// a second girder starts at the end of the first, found within reach of the finger
		run.drag(LEFT + 90, TOP + 10, LEFT + 160, TOP);
		assertEquals(2, game.joints.size());
		// a beam keeps the point it was drawn from as its end, its tip as its start
		Link second = game.joints.get(1);
		assertEquals(LEFT + 80, second.endX, 0);
		assertEquals(LEFT + 160, second.startX, 0);
		// a drag that starts on nothing draws nothing; one beyond a girder's reach is cut to 120
		run.drag(LEFT + 100, TOP + 120, LEFT + 120, TOP + 120);
		assertEquals(2, game.joints.size());
		run.drag(LEFT + 160, TOP, LEFT + 160, TOP + 250);
		Link tall = game.joints.get(2);
		// tall.startY is the tip, so the cut applies to the tip and not to the pin it was drawn
		// from.
		assertEquals(TOP + 120, tall.startY, 0);
		// the budget of level 1 is 12 girders: a chain to the left from the tall one's tip
		for (int i = 0; i < 12; i++)
			run.drag(LEFT + 160 - 40 * i, TOP + 120, LEFT + 120 - 40 * i, TOP + 120);
		assertEquals(12, girders());
		assertEquals(12, game.joints.size());
		run.close();
	}

	@Test
	public void theToolsDeleteUndoMagnetZoomAndPan() throws Exception {
		GameRun run = new GameRun(3);
		BridgeGame game = run.game();
		// Level 3 opens zoomed out, and the first tap only zooms in without placing anything.
		assertTrue(game.zoomedOut);
		run.tap(360, 240);
		assertFalse("a tap zooms in", game.zoomedOut);
		run.drag(LEFT, TOP, LEFT + 80, TOP);
		run.drag(LEFT, TOP - 80, LEFT + 80, TOP);
		assertEquals(2, game.joints.size());

		// the rope tool on a level that has ropes
		run.tap(688, 248);
		assertTrue(game.ropeAllowed);
		run.drag(RIGHT, TOP - 80, RIGHT - 80, TOP);
		// The rope counts among the joints, so delete goes from 3 to 2, undo brings it back to 3,
		// and a second undo removes the latest addition again.
		assertEquals(1, BridgeGame.usedRopes);

		// delete mode: a touch on a beam removes it, undo brings it back
		run.tap(647, 447);
		assertTrue(game.deleteMode);
		run.tap(LEFT + 40, TOP);
		assertEquals(2, game.joints.size());
		run.tap(687, 48);
		assertEquals(3, game.joints.size());
		// undo of an added beam takes it away again
		run.tap(687, 48);
		assertEquals(2, game.joints.size());

		run.tap(32, 342);
		assertTrue(game.magnetEnabled);
		run.tap(37, 104);
		// The tap at 37,104 zooms to about 1.42 and the one at 37,33 back to 1. The drag between
		// them moves the camera away from the origin.
		assertEquals(1.42f, game.camera.zoom, 0.01f);
		run.drag(300, 400, 200, 300);
		assertTrue("panned", game.camera.position.x != 0 || game.camera.position.y != 0);
		run.tap(37, 33);
		assertEquals(1f, game.camera.zoom, 0.01f);
		run.close();
	}

	@Test
	public void prefabDecksLieOnTheStartHeight() throws Exception {
		GameRun run = new GameRun(9);
		BridgeGame game = run.game();
		run.tap(360, 240);
		run.tap(688, 148);
		assertTrue(game.prefabMode);
		// On level 9 the sloped drag places no prefab, while the level drag from the pin at TOP
		// places one.
		run.drag(LEFT, TOP, LEFT + 80, TOP + 80);
		assertEquals(0, game.joints.size());
		run.drag(LEFT, TOP, LEFT + 160, TOP);
		assertEquals(1, BridgeGame.usedPrefabs);
		run.close();
	}

	@Test
	public void theActionBarItemsAndTheBackKeysLayers() throws Exception {
		GameRun run = new GameRun(2);
		BridgeGame game = run.game();
		run.tap(360, 240);
		run.drag(LEFT, TOP, LEFT + 80, TOP);
		assertEquals(1, game.joints.size());

		// These menu item ids act as follows: 4 toggles build mode, 1 resets the bridge after a
		// few frames, 2 pauses, and 3 shows the tips.
		run.activity.onMenuItemSelected(0, new RoboMenuItem(4));
		assertFalse(game.buildMode);
		run.activity.onMenuItemSelected(0, new RoboMenuItem(4));
		assertTrue(game.buildMode);
		run.activity.onMenuItemSelected(0, new RoboMenuItem(1));
		run.frames(3);
		assertEquals("reset", 0, game.joints.size());

		run.activity.onMenuItemSelected(0, new RoboMenuItem(2));
		run.frames(2);
		assertTrue(game.dialog.isPaused());
		// Back unwinds one layer per press: the pause, then the tips, then the level itself.
		back(run);
		assertFalse(game.dialog.isPaused());

		run.activity.onMenuItemSelected(0, new RoboMenuItem(3));
		assertTrue(run.tipsView().isShown());
		back(run);
		assertFalse(run.tipsView().isShown());
		back(run);
		assertTrue("the last back leaves the level", run.activity.isFinishing());
		run.close();
	}

	/**
	 * Down and up are both sent, then three frames run so the game has handled the key before the
	 * caller checks.
	 */
	static void back(GameRun run) throws Exception {
		run.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run.frames(3);
	}

	/**
	 * Builds a one-pointer stylus event with the given button state and sends it as a generic
	 * motion event, the path Android uses for hover.
	 */
	static void hover(GameRun run, int action, float x, float y, int buttons) {
		MotionEvent.PointerProperties pen = new MotionEvent.PointerProperties();
		pen.toolType = MotionEvent.TOOL_TYPE_STYLUS;
		MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
		at.x = x;
		at.y = y;
		MotionEvent event = MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] { pen },
				new MotionEvent.PointerCoords[] { at }, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
		run.gameView.dispatchGenericMotionEvent(event);
		event.recycle();
	}

	@Test
	public void hoverMovesTheCursorAndThePensButtonTogglesDelete() throws Exception {
		GameRun run = new GameRun(1);
		BridgeGame game = run.game();
		// Hovering at 410,270 puts the grid cursor on 400,200, the left pin at TOP.
		hover(run, MotionEvent.ACTION_HOVER_MOVE, 410, 270, 0);
		assertEquals(400, game.cursorGridX);
		assertEquals(200, game.cursorGridY);
		hover(run, MotionEvent.ACTION_HOVER_MOVE, 410, 270, MotionEvent.BUTTON_SECONDARY);
		assertTrue(game.deleteMode);
		// Delete mode toggles only when the button goes down. A second event with the button still
		// held leaves delete mode on.
		hover(run, MotionEvent.ACTION_HOVER_MOVE, 410, 270, MotionEvent.BUTTON_SECONDARY);
		assertTrue("held, not pressed again", game.deleteMode);
		// Hover exit clears the cursor, which is shown by -1.
		hover(run, MotionEvent.ACTION_HOVER_EXIT, 0, 0, 0);
		assertEquals(-1, game.cursorGridX);
		run.close();
	}

	@Test
	public void theBridgeIsSavedOnPauseAndLoadedOnlyForItsLevel() throws Exception {
		// Runs once saving internally and once saving to external storage. saveToSd is written to
		// BridgePrefs before the run reads it.
		for (boolean sd : new boolean[] { false, true }) {
			com.cytaza.bridge.beta.HostAccess.prefs("BridgePrefs").edit().putBoolean("saveToSd", sd).commit();
			GameRun run = new GameRun(1);
			run.drag(LEFT, TOP, LEFT + 80, TOP);
			run.drag(LEFT + 80, TOP, LEFT + 160, TOP);
			run.drag(LEFT + 160, TOP, LEFT + 240, TOP);
			// The tap at 687,48 undoes the third girder, so two girders are saved.
			run.tap(687, 48);
			run.close();
			// bridgearchitect/bridge_save1 on external storage exists only when saveToSd is on.
			assertEquals(sd, new java.io.File(android.os.Environment.getExternalStorageDirectory(), "bridgearchitect/bridge_save1").exists());

			run = new GameRun(1);
			assertEquals(2, run.game().joints.size());
			assertEquals(2, BridgeGame.usedGirders);
			run.close();
			// Level 2 finds no bridge, because saves are kept per level.
			run = new GameRun(2);
			assertEquals(0, run.game().joints.size());
			run.close();
		}
	}
}
