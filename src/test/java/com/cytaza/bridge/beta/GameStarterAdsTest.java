/*
 * Tests GameStarter's banner rotation among InMobi, BravoTra and AdMob, the fallback to AdMob on
 * failure, the stop after a click out of the app, the busy state and the back key. Each test
 * starts a level, stops the activity's own timer and runs its tick task by hand. The main looper
 * is idled after each batch of ticks, so the work the ticks post to the UI thread is done before
 * the checks.
 */
package com.cytaza.bridge.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.directtap.DirectTap;
import com.inmobi.androidsdk.IMAdRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** GameStarter's ad rotation on the SDK stand-ins, its timer's ticks run one by one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h480dp-land-mdpi")
public class GameStarterAdsTest {
	GameStarter game;
	TimerTask tick;

	@Before
	public void setUp() {
		Host.prepare();
	}

	void startLevel(int level) throws Exception {
		Intent intent = new Intent().putExtra("data", String.valueOf(level));
		game = Robolectric.buildActivity(GameStarter.class, intent).setup().get();
		// The real timer waits 5 s and then 8 s a tick: it is stopped, and its task run here
		Field timer = GameStarter.class.getDeclaredField("adTimer");
		timer.setAccessible(true);
		((Timer) timer.get(game)).cancel();
		// Finds the first anonymous inner class of GameStarter that is a TimerTask by trying
		// GameStarter$1, $2 and so on, then builds a fresh instance bound to this activity. The
		// loop relies on tick starting as null, which holds because JUnit makes a new test object
		// for each test. If no such class exists, Class.forName ends the loop with
		// ClassNotFoundException.
		for (int i = 1; tick == null; i++) {
			Class<?> inner = Class.forName(GameStarter.class.getName() + "$" + i);
			if (TimerTask.class.isAssignableFrom(inner)) {
				Constructor<?> constructor = inner.getDeclaredConstructor(GameStarter.class);
				constructor.setAccessible(true);
				tick = (TimerTask) constructor.newInstance(game);
			}
		}
	}

	void ticks(int count) {
		for (int i = 0; i < count; i++)
			tick.run();
		// The looper is idled only once, after the whole batch, so states between ticks of one
		// batch are never seen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean shown(View banner) {
		// A banner that was never created counts as hidden.
		return banner != null && banner.getVisibility() == View.VISIBLE;
	}

	@Test
	public void theNetworksTakeTurnsInTheirWindows() throws Exception {
		startLevel(5);
		assertNull(game.inMobiBanner);
		// Counting the first run as tick 0, the ticks named below are the index of the last tick
		// run. Each network's window opens 18 ticks after the one before, so InMobi comes back at
		// tick 54 and asks for its second ad.
		ticks(1);
		assertEquals(game.rootLayout, game.inMobiBanner.getParent());
		assertEquals(true, shown(game.inMobiBanner));
		ticks(2);
		assertEquals(false, shown(game.inMobiBanner));

		ticks(16); // tick 18 opens BravoTra's window
		assertEquals(true, shown(game.bravoTraBanner));
		ticks(3); // closed at tick 21
		assertEquals(false, shown(game.bravoTraBanner));
		ticks(15); // tick 36: AdMob
		assertEquals(true, shown(game.adMobBanner));
		ticks(3);
		assertEquals(false, shown(game.adMobBanner));
		ticks(15); // tick 54: InMobi again, with a fresh ad
		assertEquals(true, shown(game.inMobiBanner));
		assertEquals(2, game.inMobiBanner.requests);
		ticks(3);
		assertEquals(false, shown(game.inMobiBanner));
		ticks(15); // and BravoTra once more
		assertEquals(true, shown(game.bravoTraBanner));
	}

	@Test
	public void aFailureFallsBackOnAdMobAndSuppressesTheNextMessage() throws Exception {
		startLevel(5);
		ticks(1);
		// NO_FILL on the visible InMobi banner hands its window to AdMob.
		game.inMobiBanner.listener.onAdRequestFailed(game.inMobiBanner, IMAdRequest.ErrorCode.NO_FILL);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(false, shown(game.inMobiBanner));
		assertEquals(true, shown(game.adMobBanner));
		ticks(2); // the scheduled hiding of InMobi becomes the hiding of AdMob
		assertEquals(false, shown(game.adMobBanner));

		ticks(16); // showing a network clears the failure
		// Calling b on BravoTra's listener during its window at tick 18 brings the same swap to
		// AdMob as the failure did.
		game.bravoTraBanner.listener.b();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(false, shown(game.bravoTraBanner));
		assertEquals(true, shown(game.adMobBanner));
	}

	@Test
	public void aClickOutHidesEverythingAndStopsTheRotation() throws Exception {
		startLevel(5);
		ticks(1);
		game.inMobiBanner.listener.onLeaveApplication(game.inMobiBanner);
		ticks(1);
		assertEquals(false, shown(game.inMobiBanner));
		// Thirty more ticks pass BravoTra's opening at tick 18, yet neither of the later banners
		// is ever created.
		ticks(30);
		assertNull(game.bravoTraBanner);
		assertNull(game.adMobBanner);
	}

	@Test
	public void busyHidesAllAndAsksForFullScreenAds() throws Exception {
		// DirectTap's counters are static and grow across tests, so each is read before the level
		// starts and checked by difference.
		int fullScreens = DirectTap.fullScreens;
		startLevel(5);
		ticks(1);
		game.setBusy(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(false, shown(game.inMobiBanner));
		assertNotNull(game.inMobiInterstitial);
		assertEquals(1, game.inMobiInterstitial.requests);
		assertEquals(fullScreens + 1, DirectTap.fullScreens);
		// Leaving the busy state does not bring the hidden banner back.
		game.setBusy(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(false, shown(game.inMobiBanner));
	}

	@Test
	public void backLeavesTheLevelWhenNoAdTakesIt() throws Exception {
		startLevel(5);
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}

	@Test
	public void levelsWithoutInterstitialsStartDirectTap() throws Exception {
		int starts = DirectTap.starts;
		// Level 4 gets no InMobi interstitial and instead starts DirectTap once.
		startLevel(4);
		assertNull(game.inMobiInterstitial);
		assertEquals(starts + 1, DirectTap.starts);
	}
}
