// Stand-in for the AdMob SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

/** A banner: an empty view that counts the ads it was asked to load. */
public class AdView extends RelativeLayout {
	public AdListener listener;
	public int requests;
	public boolean destroyed;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		setMinimumWidth(size.width);
		setMinimumHeight(size.height);
	}

	/** Loads an ad. */
	public void a(AdRequest request) {
		requests++;
	}

	public void a(AdListener listener) {
		this.listener = listener;
	}

	/** Releases the banner. */
	public void a() {
		destroyed = true;
	}

	/**
	 * Just flags; AdMob's destroy releases the banner.
	 */
	public void destroy() {
		destroyed = true;
	}
}
