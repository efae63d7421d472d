// Stand-in for the rest of the Chartboost SDK (not rebuilt here): only the members the game and its View classes call, no network, no fill.
package com.chartboost.sdk.internal;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Takes asset requests and keeps them; nothing is downloaded, and no callback is made. */
public final class AssetLoader {
	public interface AssetCallback {
		void onAssetLoaded(Bitmap bitmap, Bundle bundle);
	}

	private static final AssetLoader instance = new AssetLoader();

	public final List<String> requestedUrls = new ArrayList<String>();

	public static AssetLoader getInstance() {
		return instance;
	}

	public void loadAsset(String url, String checksum, AssetCallback callback, Object view, Bundle bundle) {
		requestedUrls.add(url);
	}
}
