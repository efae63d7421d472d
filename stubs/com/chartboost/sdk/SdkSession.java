// Stand-in for the rest of the Chartboost SDK (not rebuilt here): only the members the game and its View classes call, no network, no fill.
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.internal.display.rotation.Orientation;
import com.chartboost.sdk.model.Impression;

/** The SDK's session: the activity ads are shown on and the orientation they are shown in. */
public final class SdkSession {
	private static final SdkSession instance = new SdkSession();

	public Activity hostActivity;
	public Orientation orientation = Orientation.ANGLE_0;

	public static SdkSession getInstance() {
		return instance;
	}

	public Activity getHostActivity() {
		return hostActivity;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	/** Marks the impression as being displayed. */
	public void prepareImpression(Impression impression) {
		impression.state = Impression.ImpressionState.CBImpressionStateDisplayed;
	}
}
