// Stand-in for the InMobi SDK (not rebuilt here): only the members the game calls, no network, no fill.
package com.inmobi.androidsdk;

public interface IMAdListener {
	void onAdRequestCompleted(IMAdView view);

	void onAdRequestFailed(IMAdView view, IMAdRequest.ErrorCode code);

	void onDismissAdScreen(IMAdView view);

	void onLeaveApplication(IMAdView view);

	void onShowAdScreen(IMAdView view);
}
