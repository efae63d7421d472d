// Stand-in for the DirectTap SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.directtap;

import android.app.Activity;

public final class DirectTap {
	public static int starts;
	public static int fullScreens;

	public static final class Starter {
		public Starter(Activity activity, String appId) {
		}

		public Starter setFullScreenOrientation(int orientation) {
			return this;
		}

		public Starter setTestMode(boolean testMode) {
			return this;
		}

		public void start() {
			starts++;
		}
	}

	public static final class FullScreen {
		public FullScreen(Activity activity) {
		}

		public void show() {
			fullScreens++;
		}
	}
}
