package com.cytaza.bridge.beta;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.cytaza.bridge.b.ScoreClient;

import scoreserver.ScoreServer;

/**
 * Starts the app as a user would: the launcher activity in its host, on a 720x480 landscape
 * screen. Each screen is written to a PNG whose path is printed. -Dtaps="x,y x,y ..." taps the
 * screen in that order; an activity the app starts is printed with its data.
 * Run: mvn -q test -Dtest=Start [-Dtaps="500,110 500,170 64,140"]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h480dp-land-mdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Host.prepare();
		// the score server stand-in, at the address ScoreClient is set to
		ScoreServer.start(new URL(ScoreClient.serverUrl).getPort());
		File screens = new File("target/screens");
		screens.mkdirs();
		MainMenu menu = MainMenuTest.startMenu();
		save(MainMenuTest.frame(menu), new File(screens, "menu-0.png"));
		// An empty property splits into one empty string, which the loop skips.
		String[] taps = System.getProperty("taps", "").trim().split("\\s+");
		for (int i = 0; i < taps.length; i++) {
			if (taps[i].isEmpty())
				continue;
			String[] xy = taps[i].split(",");
			MainMenuTest.tap(menu, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			// Screens after taps are numbered from 1. menu-0 is the menu as it opens.
			save(MainMenuTest.frame(menu), new File(screens, "menu-" + (i + 1) + ".png"));
			Intent started = shadowOf(menu).getNextStartedActivity();
			if (started != null)
				System.out.println("started: " + started.getComponent().getShortClassName() + " data=" + started.getStringExtra("data"));
		}
	}

	private static void save(Bitmap screen, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file.getAbsolutePath());
	}
}
