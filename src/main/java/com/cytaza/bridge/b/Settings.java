/*
 * Holds the player's settings as static fields that the Android screens and the game both read and
 * change. load and save use the libgdx application's "BridgePrefs" store. loadFrom and saveTo take
 * any Preferences, so a caller can pass its own view of that store, as MainMenu does with
 * AndroidPreferences. A change to a field is kept only after save or saveTo runs.
 */
package com.cytaza.bridge.b;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/**
 * Player settings shared by the Android screens and the game, kept in the "BridgePrefs"
 * preferences.
 */
public final class Settings
{
	/**
	 * Each initial value here equals the default that loadFrom uses, so a setting that was never
	 * saved has the same value before and after a load; change both together.
	 */
	public static boolean soundOn = true;
	public static boolean forceLowRes = false;
	public static boolean saveToSd = false;
	public static int backColor = -13089140;
	public static int drawColor = -1;
	public static boolean rated = false;
	public static boolean spenHelp = true;
	public static boolean viewfinder = false;
	public static boolean stress = false;
	public static boolean drawingInfo = true;
	public static boolean stopMotion = false;
	// 1 easy, 2 normal, 3 hard
	public static int difficulty = 2;
	// 1 coarse grid, 2 fine grid
	public static int gridSize = 1;

	public static void load()
	{
		loadFrom(Gdx.app.getPreferences("BridgePrefs"));
	}

	public static void save()
	{
		saveTo(Gdx.app.getPreferences("BridgePrefs"));
	}

	/** Reads every setting; one that was never saved gets its default. */
	public static void loadFrom(Preferences prefs)
	{
		// The keys are the field names; renaming one leaves the stored value unread, and the
		// default comes back.
		soundOn = prefs.getBoolean("soundOn", true);
		forceLowRes = prefs.getBoolean("forceLowRes", false);
		saveToSd = prefs.getBoolean("saveToSd", false);
		backColor = prefs.getInteger("backColor", -13089140);
		drawColor = prefs.getInteger("drawColor", -1);
		rated = prefs.getBoolean("rated", false);
		spenHelp = prefs.getBoolean("spenHelp", true);
		viewfinder = prefs.getBoolean("viewfinder", false);
		stress = prefs.getBoolean("stress", false);
		drawingInfo = prefs.getBoolean("drawingInfo", true);
		stopMotion = prefs.getBoolean("stopMotion", false);
		difficulty = prefs.getInteger("difficulty", 2);
		gridSize = prefs.getInteger("gridSize", 1);
	}

	public static void saveTo(Preferences prefs)
	{
		prefs.putBoolean("soundOn", soundOn);
		prefs.putBoolean("forceLowRes", forceLowRes);
		prefs.putBoolean("saveToSd", saveToSd);
		prefs.putInteger("backColor", backColor);
		prefs.putInteger("drawColor", drawColor);
		prefs.putBoolean("rated", rated);
		prefs.putBoolean("spenHelp", spenHelp);
		prefs.putBoolean("viewfinder", viewfinder);
		prefs.putBoolean("stress", stress);
		prefs.putBoolean("drawingInfo", drawingInfo);
		prefs.putBoolean("stopMotion", stopMotion);
		prefs.putInteger("difficulty", difficulty);
		prefs.putInteger("gridSize", gridSize);
		// The puts are only staged until flush writes them to storage.
		prefs.flush();
	}
}
