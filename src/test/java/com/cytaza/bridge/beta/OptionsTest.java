/*
 * Drives the Options activity by clicking its check boxes and radio buttons, touching the custom
 * colour palette and pressing the copy button. It checks what reaches BridgePrefs by loading
 * Settings from those preferences, and what the next Options shows. Settings fields are static, so
 * a test sets a field to the opposite value before loading to prove the load wrote it. The copy
 * test checks which save files land in the bridgearchitect folder on external storage, and the
 * toast for success and failure.
 */
package com.cytaza.bridge.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.badlogic.gdx.backends.android.AndroidPreferences;
import com.cytaza.bridge.b.Settings;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h480dp-land-mdpi")
public class OptionsTest {
	@Before
	public void setUp() {
		Host.prepare();
	}

	static void loadSettings() {
		// Settings reads through libGDX's AndroidPreferences wrapper, so the test wraps the same
		// BridgePrefs file the activity writes.
		Settings.loadFrom(new AndroidPreferences(Host.prefs("BridgePrefs")));
	}

	@Test
	public void everyChoiceIsSavedOnLeavingAndShownAgain() {
		ActivityController<Options> controller = Robolectric.buildActivity(Options.class).setup();
		Options options = controller.get();
		assertTrue(options.sfxCheckBox.isChecked());
		assertTrue(((RadioButton) options.findViewById(R.id.radioc0)).isChecked());

		// These four clicks map to the loaded values below: sound off, low resolution on, saving
		// to SD on, and the second colour scheme with backColor 0 and drawColor -1.
		options.sfxCheckBox.performClick();
		options.vibrateCheckBox.performClick();
		options.findViewById(R.id.radio1).performClick();
		options.findViewById(R.id.radioc1).performClick();
		options.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(options.isFinishing());
		// Leaving runs pause, stop and destroy before the preferences are read, so whatever the
		// activity saves on leaving is in place.
		controller.pause().stop().destroy();

		// soundOn is set to true first so that the false read back can only come from the load.
		Settings.soundOn = true;
		loadSettings();
		assertFalse(Settings.soundOn);
		assertTrue(Settings.forceLowRes);
		assertTrue(Settings.saveToSd);
		assertEquals(0, Settings.backColor);
		assertEquals(-1, Settings.drawColor);

		Options again = Robolectric.setupActivity(Options.class);
		assertFalse(again.sfxCheckBox.isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.radio1)).isChecked());
		assertTrue(((RadioButton) again.findViewById(R.id.radioc1)).isChecked());
	}

	@Test
	@Config(qualifiers = "w470dp-h320dp-land-mdpi")
	public void aPhoneScreenForcesLowResolution() {
		Options options = Robolectric.setupActivity(Options.class);
		CheckBox lowRes = options.vibrateCheckBox;
		assertTrue(lowRes.isChecked());
		assertFalse(lowRes.isEnabled());
		options.onPause();
		loadSettings();
		assertTrue(Settings.forceLowRes);
	}

	/**
	 * The point is given relative to the palette's top left and converted to window coordinates.
	 * Down, move and up all land on that same point.
	 */
	private static void touchPalette(Options options, int x, int y) {
		int[] at = new int[2];
		options.colorPicker.palette.getLocationInWindow(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0);
			options.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void thePickerKeepsTheTouchedColoursOnlyWhenKept() {
		ActivityController<Options> controller = Robolectric.buildActivity(Options.class).setup();
		Options options = controller.get();
		int before = options.customColor;
		options.findViewById(R.id.radioc2).performClick();
		options.findViewById(R.id.buttonCustomUI).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After radioc2 and buttonCustomUI, the palette must be attached to this window; the idle
		// before this check lets the swap of content run.
		assertSame(options.colorPicker.palette.getRootView(), options.getWindow().getDecorView());

		// the left half picks the background: full red at the top left
		touchPalette(options, 0, 0);
		// the right half picks the drawing colour: the middle of the hues, half dark
		touchPalette(options, 360, 120);
		int back = options.colorPicker.palette.backColor;
		int draw = options.colorPicker.palette.drawColor;
		assertEquals(0xFFFF0000, back);
		assertNotEquals(-1, draw);

		// View 10000 leaves the palette without changing customColor. View 10001, used below,
		// keeps the picked colours and returns to the layout view.
		options.findViewById(10000).performClick();
		assertEquals(before, options.customColor);
		options.findViewById(R.id.buttonCustomUI).performClick();
		// Back inside the palette leaves only the palette, not the activity, and discards the
		// picks just as 10000 does.
		options.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(options.inCustomUi);
		assertFalse(options.isFinishing());
		assertEquals(before, options.customColor);

		options.findViewById(R.id.buttonCustomUI).performClick();
		options.findViewById(10001).performClick();
		assertSame(options.layoutView.getRootView(), options.getWindow().getDecorView());
		// Pausing after 10001 saves the picked colours and keeps radioc2 selected for the next
		// Options.
		controller.pause();
		loadSettings();
		assertEquals(back, Settings.backColor);
		assertEquals(draw, Settings.drawColor);
		assertTrue(((RadioButton) Robolectric.setupActivity(Options.class).findViewById(R.id.radioc2)).isChecked());
	}

	@Test
	public void copyPutsTheSavedBridgesOnExternalStorage() throws Exception {
		Options options = Robolectric.setupActivity(Options.class);
		// bridge_save3 and bridge_save_fb_25 are copied and bridge_save20 is not. The folder ends
		// with exactly two files, and the copy of save3 matches byte for byte.
		for (String name : new String[] { "bridge_save3", "bridge_save_fb_25", "bridge_save20" })
			try (DataOutputStream out = new DataOutputStream(options.openFileOutput(name, Context.MODE_PRIVATE))) {
				out.writeUTF(name);
			}
		options.findViewById(R.id.buttonCopy).performClick();

		File dir = new File(Environment.getExternalStorageDirectory(), "bridgearchitect");
		assertArrayEquals(Files.readAllBytes(options.getFileStreamPath("bridge_save3").toPath()),
				Files.readAllBytes(new File(dir, "bridge_save3").toPath()));
		assertTrue(new File(dir, "bridge_save_fb_25").exists());
		assertFalse("level 20 is not copied", new File(dir, "bridge_save20").exists());
		assertEquals(2, dir.list().length);
		assertEquals("Saved bridges copied to the SD card", ShadowToast.getTextOfLatestToast());

		// a plain file where the folder goes: nothing can be copied, and the toast says so
		for (File copy : dir.listFiles())
			copy.delete();
		dir.delete();
		// The copies are deleted first because delete fails on a directory that still holds files.
		// A one-byte regular file then takes the folder's path.
		Files.write(dir.toPath(), new byte[1]);
		options.findViewById(R.id.buttonCopy).performClick();
		assertEquals("Saved bridges could not be copied to the SD card", ShadowToast.getTextOfLatestToast());
	}
}
