// Stand-in for the InMobi SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.inmobi.androidsdk;

public interface IMAdInterstitialListener {
	void onAdRequestLoaded(IMAdInterstitial ad);

	void onAdRequestFailed(IMAdInterstitial ad, IMAdRequest.ErrorCode code);

	void onShowAdScreen(IMAdInterstitial ad);

	void onDismissAdScreen(IMAdInterstitial ad);

	void onLeaveApplication(IMAdInterstitial ad);
}
