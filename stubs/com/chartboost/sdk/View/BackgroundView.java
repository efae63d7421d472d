// Stand-in for the rest of the Chartboost SDK (not rebuilt here): only the members the game and its View classes call, no network, no fill.
package com.chartboost.sdk.View;

import android.content.Context;
import android.view.View;

/** The dimmed frame behind an ad. */
public final class BackgroundView extends View {
	public BackgroundView(Context context) {
		super(context);
		setBackgroundColor(0x80000000);
	}
}
