// Stand-in for the rest of the Chartboost SDK (not rebuilt here): only the members the game and its View classes call, no network, no fill.
package com.chartboost.sdk;

import android.app.Activity;

/** The SDK's handle: a(activity) on start, b(activity) on stop, b() hides, g() handles back. */
public final class a_2 {
	public Activity activity;

	public void a(Activity activity) {
		this.activity = activity;
	}

	public void b(Activity activity) {
		this.activity = null;
	}

	public void b() {
	}

	/** Answers whether an ad on screen took the back key; none is ever on screen. */
	public boolean g() {
		return false;
	}
}
