package com.cytaza.bridge.beta;

import android.content.SharedPreferences;

/** The shared test setup, for the tests of the game package. */
public final class HostAccess {
	/**
	 * Public so that tests in other packages can reach the package-private Host.
	 */
	public static SharedPreferences prefs(String name) {
		return Host.prefs(name);
	}
}
