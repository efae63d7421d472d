package com.cytaza.bridge.beta;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cytaza.bridge.curve.BridgeGame;

import gldevice.GLDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A level running in GameStarter on the GL device stand-in, played through touches on its game view. */
public final class GameRun {
	public final ActivityController<GameStarter> controller;
	public final GameStarter activity;
	public final GLDevice device;
	public final View gameView;

	public GameRun(int level) throws Exception {
		Host.assumeNatives();
		// The level goes in as a string under the "data" extra.
		controller = Robolectric.buildActivity(GameStarter.class, new Intent().putExtra("data", String.valueOf(level))).setup();
		activity = controller.get();
		gameView = activity.gameContainer.getChildAt(0);
		// The 720x480 size must match the 480 used in touch to flip y.
		device = new GLDevice((GLSurfaceView.Renderer) activity.getGraphics(), 720, 480);
		device.start();
		frames(3);
	}

	public BridgeGame game() {
		return activity.gameEngine;
	}

	/** Lets the game draw count frames, then runs what it posted to the UI thread. */
	public void frames(int count) throws Exception {
		device.awaitFrames(count);
		// Idling the main looper runs what the render thread posted to the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void touch(int action, float x, float y) throws Exception {
		long now = SystemClock.uptimeMillis();
		// The view counts y from the top, so a game y of 100 becomes 380.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, 480 - y, 0);
		gameView.dispatchTouchEvent(event);
		event.recycle();
		// Two frames let the game handle this touch before the next one arrives.
		frames(2);
	}

	/** A tap at a point of the 720x480 game screen, y counted from the bottom as the game does. */
	public void tap(float x, float y) throws Exception {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void drag(float fromX, float fromY, float toX, float toY) throws Exception {
		touch(MotionEvent.ACTION_DOWN, fromX, fromY);
		// Four moves, each a quarter of the way: from x 0 to x 100 they land at 25, 50, 75 and
		// 100.
		for (int step = 1; step <= 4; step++)
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	public View tutorialView() {
		return activity.tutorialView;
	}

	public View tipsView() {
		return activity.tipsView;
	}

	public void close() throws Exception {
		controller.pause();
		device.stop();
		controller.stop().destroy();
	}
}
