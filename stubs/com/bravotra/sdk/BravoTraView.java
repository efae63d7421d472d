// Stand-in for the BravoTra SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.bravotra.sdk;

import android.content.Context;
import android.widget.RelativeLayout;

/** A banner: an empty view that counts the ads it was asked to load. */
public class BravoTraView extends RelativeLayout {
	public b listener;
	public int requests = 1;
	public boolean paused;

	public BravoTraView(Context context, String publisherId, d environment) {
		super(context);
	}

	public void a(b listener) {
		this.listener = listener;
	}

	/** Stops refreshing. */
	public void c() {
		paused = true;
	}

	/** Loads a fresh ad and refreshes again. */
	public void d() {
		paused = false;
		requests++;
	}
}
