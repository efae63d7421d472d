/*
 * Drives the launcher menu through real touch and key events on a fixed 720x480 screen, and checks
 * which activity each tap starts and what it writes to BridgePrefs. Static helpers turn menu rows,
 * grid tiles and drags into MotionEvents at pixel positions. frame draws the view into a bitmap
 * and then advances the main looper 100 ms so that the menu's timer runs. Start reuses startMenu,
 * tap and frame, so their signatures are shared. Each test builds a fresh activity after
 * Host.prepare has decided about native loading.
 */
package com.cytaza.bridge.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cytaza.bridge.b.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The launcher menu on a 720x480 landscape screen, where GameView's design units are pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h480dp-land-mdpi")
public class MainMenuTest {
	/**
	 * The x of the menu's button column, and the y of its five rows from top to bottom: play,
	 * options, local scores, global scores and vehicles, as everyRowOfTheMenuLeadsOnAndBackLeadsUp
	 * checks.
	 */
	static final int COLUMN_X = 500;
	static final int[] ROW_Y = { 110, 170, 240, 300, 360 };

	MainMenu menu;

	@Before
	public void setUp() {
		Host.prepare();
	}

	static MainMenu startMenu() {
		// setup runs create, start and resume and makes the view visible, so the menu takes
		// touches at once.
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	static void touch(Activity activity, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Both event times are now and the meta state is 0. The event is recycled after dispatch
		// because obtain takes it from a pool.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(Activity activity, int x, int y) {
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
	}

	/** One frame as the display shows it: the view drawn, then the menu's timer run. */
	static Bitmap frame(MainMenu menu) {
		// The bitmap is sized from the menu view's own screen size, so it matches whatever the
		// qualifiers produced.
		Bitmap screen = Bitmap.createBitmap(menu.menuView.screenWidth, menu.menuView.screenHeight, Bitmap.Config.ARGB_8888);
		menu.menuView.draw(new Canvas(screen));
		// Advancing the main looper by 100 ms runs whatever the menu posted in that time, so state
		// changed by its timer is visible after the call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return screen;
	}

	/**
	 * The drag has no intermediate moves, so the whole distance arrives in a single move event at
	 * x 60.
	 */
	static void drag(Activity activity, int fromY, int toY) {
		touch(activity, MotionEvent.ACTION_DOWN, 60, fromY);
		touch(activity, MotionEvent.ACTION_MOVE, 60, toY);
		touch(activity, MotionEvent.ACTION_UP, 60, toY);
	}

	/** Taps the level grid's tile of the given index, scrolling the grid to it first. */
	static void tapTile(MainMenu menu, int index) {
		// There are six tiles per row, and rows from the fifth on are pushed down by one, leaving
		// a gap after row 3. For index 24: 24/6 = 4, which is not below 4, so it is row 5.
		int row = index / 6 < 4 ? index / 6 : index / 6 + 1;
		// This is the tile's centre y before scrolling: one row height of 100.8, then the rows
		// above it, plus 40. Row 5 gives 100.8 + 504 + 40 = 644.8, cut to 644.
		int gridY = (int) (100.8f + row * 100.8f + 40);
		// A tile whose scrolled y lies below 440 is brought up by one drag from 400 to 80, and one
		// above 100 by the opposite drag. Only one drag is made, and the tap uses the scroll
		// offset after it.
		if (gridY + menu.menuView.scrollOffset > 440)
			drag(menu, 400, 80);
		else if (gridY + menu.menuView.scrollOffset < 100)
			drag(menu, 80, 400);
		// Column centre x is a margin of 14.4, then 115.2 per column, plus 50. Index 2 gives 14.4
		// + 230.4 + 50 = 294.
		tap(menu, (int) (14.4f + (index % 6) * 115.2f + 50), gridY + menu.menuView.scrollOffset);
		// The frame after the tap lets anything the tap posted run before the test checks the
		// started activity or dialog.
		frame(menu);
	}

	/**
	 * Play switches the menu to level select, and a tap at y 170 in the same column leaves the
	 * menu for the level grid.
	 */
	static void openGrid(MainMenu menu) {
		tap(menu, COLUMN_X, ROW_Y[0]);
		assertTrue(menu.menuView.levelSelectMode);
		tap(menu, COLUMN_X, 170);
		assertFalse(menu.menuView.inMenu);
	}

	@Test
	public void playLeadsThroughTheLevelMenuToTheFirstLevel() {
		menu = startMenu();
		frame(menu);
		openGrid(menu);
		tapTile(menu, 0);
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameStarter.class.getName(), started.getComponent().getClassName());
		// The level reaches GameStarter as the string extra data, counted from 1.
		assertEquals("1", started.getStringExtra("data"));
		assertFalse(menu.menuView.messageVisible);
	}

	@Test
	public void everyRowOfTheMenuLeadsOnAndBackLeadsUp() {
		menu = startMenu();
		tap(menu, COLUMN_X, ROW_Y[1]);
		assertEquals(Options.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		tap(menu, COLUMN_X, ROW_Y[2]);
		assertEquals(HighscoresLocal.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		tap(menu, COLUMN_X, ROW_Y[3]);
		assertEquals(HighscoresGlobal.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		tap(menu, COLUMN_X, ROW_Y[4]);
		assertTrue(menu.menuView.vehicleMode);
		tap(menu, COLUMN_X, 270);
		assertFalse(menu.menuView.inMenu);

		// Back goes up one layer per press: from the vehicle screen to the vehicle menu, then to
		// the main menu, then out of the activity.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.menuView.inMenu && menu.menuView.vehicleMode);
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(menu.menuView.vehicleMode);
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void rateYesSavesRatedAndOpensTheStorePage() {
		// Settings.rated is a static field, so it is reset here instead of being left over from an
		// earlier test.
		Settings.rated = false;
		menu = startMenu();
		tap(menu, 100, 410);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's action is posted to the main looper, and idling runs it before the
		// preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.prefs("BridgePrefs").getBoolean("rated", false));
		assertEquals("market://details?id=com.cytaza.bridge.beta", shadowOf(menu).getNextStartedActivity().getDataString());
	}

	@Test
	public void rateNoOnlyCloses() {
		menu = startMenu();
		tap(menu, 100, 410);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(Host.prefs("BridgePrefs").contains("rated"));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	/**
	 * Depth-first search for the first ImageButton in a view tree. Returns null when there is
	 * none.
	 */
	static ImageButton promoButton(View view) {
		if (view instanceof ImageButton)
			return (ImageButton) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageButton found = promoButton(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the promo dialog's button and answers the store page it opened. */
	static String followPromo(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		promoButton(dialog.getWindow().getDecorView()).performClick();
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void getGameShowsTheUnlockDialogForTheFullVersion() {
		menu = startMenu();
		tap(menu, 100, 50);
		assertEquals("market://details?id=com.cytaza.bridgearchitect", followPromo(menu));
	}

	@Test
	public void aCompletedLevelRaisesMaxLevelAndStartsTheNext() {
		Host.prefs("BridgePrefs").edit().putInt("MaxLevel", 3).commit();
		menu = startMenu();
		openGrid(menu);
		tapTile(menu, 2);
		Intent level3 = shadowOf(menu).getNextStartedActivity();
		assertEquals("3", level3.getStringExtra("data"));

		// receiveResult answers the intent the menu started for level 3 with RESULT_OK. MaxLevel
		// then rises to 4 and level 4 starts at once.
		shadowOf(menu).receiveResult(level3, Activity.RESULT_OK, null);
		assertEquals(4, Host.prefs("BridgePrefs").getInt("MaxLevel", 1));
		assertEquals(4, menu.menuView.unlockedMain);
		assertEquals("4", shadowOf(menu).getNextStartedActivity().getStringExtra("data"));

		// an earlier level completed again keeps the progress; a level left unfinished changes nothing
		shadowOf(menu).getNextStartedActivity();
		shadowOf(menu).callOnActivityResult(1, Activity.RESULT_OK, null);
		shadowOf(menu).callOnActivityResult(4, Activity.RESULT_CANCELED, null);
		assertEquals(4, Host.prefs("BridgePrefs").getInt("MaxLevel", 1));
		assertEquals("2", shadowOf(menu).getNextStartedActivity().getStringExtra("data"));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void completingTheDemosLastLevelEndsTheDemoAndOpensTheBonusLevel() {
		Host.prefs("BridgePrefs").edit().putInt("MaxLevel", 16).commit();
		menu = startMenu();
		openGrid(menu);
		// Tile 24 is level 25. At MaxLevel 16 it starts nothing and shows a dialog, which is
		// dismissed before tile 15, level 16, is tapped.
		tapTile(menu, 24);
		assertNull("bonus level still locked", shadowOf(menu).getNextStartedActivity());
		ShadowDialog.getLatestDialog().dismiss();
		tapTile(menu, 15);
		Intent level16 = shadowOf(menu).getNextStartedActivity();
		assertEquals("16", level16.getStringExtra("data"));

		// Finishing level 16 starts no next level and shows the promo dialog instead. Tile 24 then
		// starts level 25.
		shadowOf(menu).receiveResult(level16, Activity.RESULT_OK, null);
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals("market://details?id=com.cytaza.bridgearchitect", followPromo(menu));
		assertTrue(menu.menuView.bonusLocked);
		tapTile(menu, 24);
		assertEquals("25", shadowOf(menu).getNextStartedActivity().getStringExtra("data"));
	}

	@Test
	public void lockedTilesStartNothingAndDemoTilesOfferTheFullVersion() {
		menu = startMenu();
		openGrid(menu);
		// With nothing stored, tile 1 is level 2 and locked: it starts nothing and shows no
		// dialog.
		tapTile(menu, 1);
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());

		// A MaxLevel of 99 passes every tile by progress, yet tile 16, level 17, still offers the
		// full version instead of starting.
		Host.prefs("BridgePrefs").edit().putInt("MaxLevel", 99).commit();
		menu = startMenu();
		openGrid(menu);
		tapTile(menu, 16);
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals("market://details?id=com.cytaza.bridgearchitect", followPromo(menu));
	}
}
