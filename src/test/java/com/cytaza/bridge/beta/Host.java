package com.cytaza.bridge.beta;

import static org.junit.Assume.assumeTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.badlogic.gdx.utils.GdxNativesLoader;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' one shared setup. libGDX 0.9.9 ships its natives for x86 only: elsewhere native
 * loading is switched off before AndroidApplication is first used, and the tests that need the
 * natives skip.
 */
final class Host {
	/**
	 * True only on Linux with an x86-family os.arch value.
	 */
	static final boolean NATIVES = System.getProperty("os.name").startsWith("Linux")
			&& System.getProperty("os.arch").matches("amd64|x86_64|x86|i386");

	/**
	 * Must run before the first AndroidApplication is used. Calling it again changes nothing, so
	 * every setUp calls it.
	 */
	static void prepare() {
		if (!NATIVES)
			GdxNativesLoader.disableNativesLoading = true;
	}

	/**
	 * Ends the calling test as skipped, not failed, where the natives cannot load.
	 */
	static void assumeNatives() {
		prepare();
		assumeTrue("libGDX 0.9.9 natives exist for x86 only", NATIVES);
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
