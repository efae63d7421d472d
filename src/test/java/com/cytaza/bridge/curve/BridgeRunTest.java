/*
 * Builds bridges in level 1 through GameRun, starts the physics run and checks the outcome, the
 * score kept in BridgeScores, and the send to a local score server. Each test starts that server
 * on a free port. setUp points ScoreClient.serverUrl at that port, and tearDown closes the run
 * before stopping the server. play taps the run button and steps frames until the level's phase
 * leaves 0. One test repoints the URL at a closed port to reach the error path.
 */
package com.cytaza.bridge.curve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.cytaza.bridge.b.ScoreClient;
import com.cytaza.bridge.b.Settings;
import com.cytaza.bridge.beta.GameRun;
import com.cytaza.bridge.beta.HostAccess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import scoreserver.ScoreServer;

/** The play button hands the bridge to the Box2D run (libGDX natives: x86 only). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h480dp-land-mdpi")
public class BridgeRunTest {
	/**
	 * The gap's edges and the bank height come from GamePlayTest, so both files build on the same
	 * pins.
	 */
	static final int LEFT = GamePlayTest.LEFT, RIGHT = GamePlayTest.RIGHT, TOP = GamePlayTest.TOP;
	ScoreServer server;
	GameRun run;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose any free port, which is read back through port().
		server = ScoreServer.start(0);
		ScoreClient.serverUrl = "http://127.0.0.1:" + server.port() + "/";
	}

	@After
	public void tearDown() throws Exception {
		if (run != null)
			run.close();
		server.stop();
	}

	/** A deck of three girders held by two diagonals from the pins on the bank walls. */
	void buildTruss() throws Exception {
		// Three deck girders span LEFT to RIGHT at TOP in 80-unit steps. Two diagonals rise from
		// 80 above the top on each bank wall to the deck's inner joints.
		run.drag(LEFT, TOP, LEFT + 80, TOP);
		run.drag(LEFT + 80, TOP, LEFT + 160, TOP);
		run.drag(LEFT + 160, TOP, RIGHT, TOP);
		run.drag(LEFT, TOP - 80, LEFT + 80, TOP);
		run.drag(RIGHT, TOP - 80, LEFT + 160, TOP);
		assertEquals(5, run.game().joints.size());
	}

	LevelScreen play() throws Exception {
		run.tap(33, 447);
		LevelScreen screen = run.game().levelScreen;
		assertTrue(screen.isRunning());
		// Steps 20 frames at a time while phase is 0, capped at 3000 frames. A run that never ends
		// comes back still at phase 0 and fails the caller's assert.
		for (int frame = 0; frame < 3000 && screen.phase == 0; frame += 20)
			run.frames(20);
		return screen;
	}

	static SharedPreferences scores() {
		return HostAccess.prefs("BridgeScores");
	}

	@Test
	public void aBridgeThatHoldsIsCrossedScoredStoredAndSent() throws Exception {
		run = new GameRun(1);
		buildTruss();
		LevelScreen screen = play();
		assertEquals("crossed", 1, screen.phase);
		// LevelScreen's formula: 5 parts of 12, normal difficulty
		float loadRatio = Math.min(3f, screen.maxLoad == 0 ? 3f : 1000f / screen.maxLoad);
		float score = Math.max(0f, 500f * loadRatio + 12 * 1150 / 5 - 500 / Settings.difficulty * screen.breakCount);
		assertEquals(String.valueOf((int) ((float) (score * 1.2) + 200f)), screen.scoreText);
		// The score text is also the value stored under L1Score.
		assertEquals(Integer.parseInt(screen.scoreText), scores().getInt("L1Score", -1));
		assertEquals("5/12", screen.usedPartsText);

		// the first send asks for a nick and registers it
		run.tap(340, 80);
		AlertDialog nick = (AlertDialog) ShadowDialog.getLatestDialog();
		firstEdit(nick.getWindow().getDecorView()).setText("anna");
		nick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the dialog hands its click to the UI thread's queue, the nick then reaches the game
		shadowOf(android.os.Looper.getMainLooper()).idle();
		run.frames(5);
		assertEquals("Position: 1", screen.scorePositionText);
		assertEquals("anna", scores().getString("Nick", null));
		// The first registration gets UserID 0, which is kept with the nick in BridgeScores.
		assertEquals(0, scores().getInt("UserID", -1));
		// The server's list for level 1 now holds this nick and the same score text in first
		// place.
		assertEquals("1. anna " + screen.scoreText + "\n", ScoreClient.fetchLevelScores(1));

		// play again: the next send goes out under the stored id, with no question
		int dialogs = ShadowDialog.getShownDialogs().size();
		screen = play();
		run.tap(340, 80);
		run.frames(5);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals("Position: 1", screen.scorePositionText);

		// next: the level ends with its result for the menu
		run.tap(690, 37);
		run.frames(40);
		// The finished level hands back RESULT_OK, the result the menu reads to raise MaxLevel.
		assertEquals(Activity.RESULT_OK, shadowOf(run.activity).getResultCode());
		assertTrue(run.activity.isFinishing());
	}

	/**
	 * Depth-first search for the first EditText in a view tree. Returns null if the tree has none.
	 */
	static EditText firstEdit(android.view.View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				EditText edit = firstEdit(((android.view.ViewGroup) view).getChildAt(i));
				if (edit != null)
					return edit;
			}
		return null;
	}

	@Test
	public void withoutABridgeTheVehicleFallsAndMaintainReturnsToBuilding() throws Exception {
		run = new GameRun(1);
		run.drag(LEFT, TOP, LEFT + 80, TOP);
		LevelScreen screen = play();
		// A single girder does not hold: phase becomes -1 and no L1Score key is written. The tap
		// at 113,447 then stops the run, and the girder built before it remains.
		assertEquals("failed", -1, screen.phase);
		assertFalse(scores().contains("L1Score"));
		run.tap(113, 447);
		assertFalse(screen.isRunning());
		assertEquals("the bridge is kept", 1, run.game().joints.size());
	}

	@Test
	public void backStopsTheRunAndASendWithTheServerDownShowsTheError() throws Exception {
		run = new GameRun(1);
		buildTruss();
		run.tap(33, 447);
		run.frames(10);
		// Back during the run stops it, so the same bridge can be played again below.
		GamePlayTest.back(run);
		assertFalse(run.game().levelScreen.isRunning());

		scores().edit().putString("Nick", "bob").putInt("UserID", 3).commit();
		// nothing listens on port 1 of this machine
		ScoreClient.serverUrl = "http://127.0.0.1:1/";
		LevelScreen screen = play();
		assertEquals(1, screen.phase);
		run.tap(340, 80);
		run.frames(5);
		assertEquals("Cannot reach the score server", ShadowToast.getTextOfLatestToast());
		// The send failed, so no position text was set.
		assertEquals(null, screen.scorePositionText);
	}
}
