// Stand-in for the InMobi SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.inmobi.androidsdk;

import android.app.Activity;
import android.widget.RelativeLayout;

/** A banner: an empty view that counts the ads it was asked to load. */
public class IMAdView extends RelativeLayout {
	public IMAdListener listener;
	public int requests;

	public IMAdView(Activity activity, int slot, String appId) {
		super(activity);
	}

	/**
	 * Ignored; InMobi's banner refreshes at this interval.
	 */
	public void setRefreshInterval(int seconds) {
	}

	public void setIMAdRequest(IMAdRequest request) {
	}

	public void setIMAdListener(IMAdListener listener) {
		this.listener = listener;
	}

	public void loadNewAd() {
		requests++;
	}

	public void loadNewAd(IMAdRequest request) {
		requests++;
	}
}
