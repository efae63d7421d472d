/*
 * Runs the score server inside the test on a free port and points ScoreClient's static serverUrl
 * at it, so both the HighscoresGlobal screen and direct client calls reach that server. The tests
 * cover the tables the screen shows, ranks per nick and per board, and the error text when the
 * server is down.
 */
package com.cytaza.bridge.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytaza.bridge.b.ScoreClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class HighscoresGlobalTest {
	ScoreServer server;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// Port 0 lets the server take any free port, which port() then reports.
		server = ScoreServer.start(0);
		ScoreClient.serverUrl = "http://127.0.0.1:" + server.port() + "/";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void showsTheServedTablesBestFirstAndLevelsWithNoScoresEmpty() {
		int anna = ScoreClient.fetchScore("anna");
		int bob = ScoreClient.fetchScore("bob");
		// Each log answers the rank at that moment: bob's 1500 on level 3 gets rank 1 although
		// anna logged 900 there first, and the table then lists bob before anna.
		assertEquals("1", ScoreClient.logScore(anna, 3, "900"));
		assertEquals("1", ScoreClient.logScore(bob, 3, "1500"));
		assertEquals("1", ScoreClient.logScore(anna, 1, "700"));

		HighscoresGlobal screen = Robolectric.setupActivity(HighscoresGlobal.class);
		String tab = HighscoresLocalTest.texts(screen.tabHost.getCurrentView());
		assertTrue(tab, tab.startsWith("Level 1\n1. anna 700\n|Level 2\n|Level 3\n1. bob 1500\n2. anna 900\n|Level 4\n|"));
		assertEquals(screen.tabHost.getCurrentView(), screen.adView.getParent());

		// with the server up, a tab whose levels have no scores shows their labels and no lines
		screen.tabHost.setCurrentTab(1);
		assertEquals("Level 5\n|Level 6\n|Level 7\n|Level 8\n|", HighscoresLocalTest.texts(screen.tabHost.getCurrentView()));
		assertEquals(screen.tabHost.getCurrentView(), screen.adView.getParent());
	}

	@Test
	public void ranksNicksAndBoardsAreKeptApart() {
		int anna = ScoreClient.fetchScore("anna");
		int bob = ScoreClient.fetchScore("bob");
		assertEquals(anna, ScoreClient.fetchScore("anna"));
		assertTrue(anna != bob);
		ScoreClient.logScore(anna, 5, "800");
		// On board 0 for level 5, bob's 600 ranks second to anna's 800. Board 1 keeps its own
		// ranks, so the same 600 ranks first there. The level table shows anna's best score, 800,
		// not her later 100.
		assertEquals("2", ScoreClient.logScore(bob, 5, "600"));
		// a worse score does not replace the best one, which keeps its place
		assertEquals("1", ScoreClient.logScore(anna, 5, "100"));
		assertEquals("1", ScoreClient.logFacebookScore(bob, 5, "600"));
		assertEquals("1. anna 800\n2. bob 600\n", ScoreClient.fetchLevelScores(5));
		// An unknown user id gets null, which is what ScoreClient answers when the server's reply
		// is not 200 or the request fails.
		assertNull("unknown user", ScoreClient.logScore(42, 5, "100"));
	}

	@Test
	public void theServerDownGivesTheErrorText() {
		// With the server stopped, fetchScore answers -1, logScore answers null, and the screen
		// shows only the error text.
		server.stop();
		assertEquals(-1, ScoreClient.fetchScore("anna"));
		assertNull(ScoreClient.logScore(0, 3, "100"));
		HighscoresGlobal screen = Robolectric.setupActivity(HighscoresGlobal.class);
		assertEquals("Cannot reach the score server|", HighscoresLocalTest.texts(screen.tabHost.getCurrentView()));
	}
}
