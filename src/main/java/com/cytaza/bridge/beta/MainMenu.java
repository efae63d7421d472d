package com.cytaza.bridge.beta;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.badlogic.gdx.backends.android.AndroidPreferences;
import com.cytaza.bridge.b.Settings;

/**
 * Launcher activity: shows GameView's title menu, its submenus and the level grid, feeds it the
 * touches and starts the chosen level in GameStarter. Progress is MaxLevel in "BridgePrefs", the
 * highest level the player may start.
 */
public class MainMenu extends Activity {

	// The demo holds levels 1 to 16; the full version unlocks the rest
	static final int DEMO_LAST_LEVEL = 16;
	/**
	 * One tick every 30 ms is about 33 frames a second.
	 */
	private static final int FRAME_MS = 30;

	GameView menuView;
	final Handler handler = new Handler();

	// Redraws the animated menu and starts a level once its loading message was drawn
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The menu is redrawn on every tick only while it is shown. The level grid redraws
			// through touch events.
			if (menuView.inMenu)
				menuView.invalidate();
			if (menuView.consumeMessagePending())
				startLevel(menuView.messageIndex);
			// The tick reposts itself. onPause removes it and onResume posts it again, so only one
			// chain runs while the activity is visible.
			handler.postDelayed(this, FRAME_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The longer side is always passed as the width, so the view is sized for landscape even
		// if the metrics were read before rotation.
		menuView = new GameView(this, Math.max(metrics.widthPixels, metrics.heightPixels),
				Math.min(metrics.widthPixels, metrics.heightPixels));
		loadProgress();
		// The rate prompt saves every setting, so they are read first
		Settings.loadFrom(new AndroidPreferences(prefs()));
		setContentView(menuView);
	}

	private SharedPreferences prefs() {
		return getSharedPreferences("BridgePrefs", MODE_PRIVATE);
	}

	private void loadProgress() {
		int maxLevel = prefs().getInt("MaxLevel", 1);
		// unlockedMain never exceeds 16. bonusLocked is set only once MaxLevel has passed 16.
		menuView.unlockedMain = Math.min(maxLevel, DEMO_LAST_LEVEL);
		menuView.bonusLocked = maxLevel > DEMO_LAST_LEVEL;
	}

	// The request code is the level, so its result tells which level was completed
	final void startLevel(int level) {
		Intent intent = new Intent(this, GameStarter.class);
		intent.putExtra("data", String.valueOf(level));
		// The level also travels as a string extra named "data".
		startActivityForResult(intent, level);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled runs and request codes above 16 leave progress unchanged, so MaxLevel never
		// rises above 17.
		if (resultCode != RESULT_OK || requestCode > DEMO_LAST_LEVEL)
			return;
		// A completed level opens the next one, up to one past the demo's last level
		int next = requestCode + 1;
		// MaxLevel only ever rises. Replaying an earlier level does not lower it.
		if (next > prefs().getInt("MaxLevel", 1))
			prefs().edit().putInt("MaxLevel", next).commit();
		loadProgress();
		if (requestCode == DEMO_LAST_LEVEL)
			AppPromoDialogs.showDemoEnded(this);
		else
			startLevel(next);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			menuView.onPress(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			menuView.onDrag(x, y);
			break;
		case MotionEvent.ACTION_UP:
			release(x, y);
			break;
		}
		menuView.invalidate();
		return true;
	}

	private void release(int x, int y) {
		if (!menuView.inMenu) {
			int tile = menuView.selectAt(x, y);
			// A tile index of 16 or more is outside the demo. Tapping one offers the full version,
			// unless a message is already showing.
			if (tile >= DEMO_LAST_LEVEL && !menuView.messageVisible)
				AppPromoDialogs.showUnlockFull(this);
		} else if (menuView.vehicleMode) {
			if (menuView.vehicleIndexAt(x, y) >= 0)
				showLevelGrid();
		} else if (menuView.levelSelectMode) {
			if (menuView.levelIndexAt(x, y) >= 0)
				showLevelGrid();
		} else {
			switch (menuView.hitButton(x, y)) {
			case 0:
				menuView.levelSelectMode = true;
				break;
			case 1:
				startActivity(new Intent(this, Options.class));
				break;
			case 2:
				startActivity(new Intent(this, HighscoresLocal.class));
				break;
			case 3:
				startActivity(new Intent(this, HighscoresGlobal.class));
				break;
			case 4:
				menuView.vehicleMode = true;
				break;
			case 5:
				AppPromoDialogs.showRatePrompt(this);
				break;
			case 7:
				AppPromoDialogs.showUnlockFull(this);
				break;
			}
		}
	}

	private void showLevelGrid() {
		// The selection is cleared before the grid is shown, so no tile starts out selected.
		menuView.selectedIndex = -1;
		menuView.resetMode();
		menuView.inMenu = false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyUp(keyCode, event);
		// Back leads one level up: grid to its submenu, submenu to the main menu, then out
		if (!menuView.inMenu) {
			menuView.inMenu = true;
		} else if (menuView.vehicleMode || menuView.levelSelectMode) {
			menuView.vehicleMode = false;
			menuView.levelSelectMode = false;
		} else {
			finish();
		}
		menuView.invalidate();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key-down is consumed so the default back handling does not run. onKeyUp does the
		// navigation.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.post(tick);
	}

	@Override
	protected void onPause() {
		// The tick is removed before the activity pauses, so no redraw or level start is posted
		// while it is hidden.
		handler.removeCallbacks(tick);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The menu bitmaps are released before the activity goes away.
		menuView.releaseBitmaps();
		super.onDestroy();
	}
}
