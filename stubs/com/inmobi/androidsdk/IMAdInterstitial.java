// Stand-in for the InMobi SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.inmobi.androidsdk;

import android.app.Activity;

/** A full-screen ad that never fills: it counts requests and stays in its state. */
public class IMAdInterstitial {
	public enum State { INIT, LOADING, READY, ACTIVE }

	public IMAdInterstitialListener listener;
	public State state = State.INIT;
	public int requests;
	public int shows;

	public IMAdInterstitial(Activity activity, String appId) {
	}

	public void setIMAdInterstitialListener(IMAdInterstitialListener listener) {
		this.listener = listener;
	}

	public State getState() {
		return state;
	}

	public void loadNewAd(IMAdRequest request) {
		requests++;
	}

	public void show() {
		shows++;
	}
}
