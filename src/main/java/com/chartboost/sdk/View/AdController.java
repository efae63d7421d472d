/*
 * Tracks asset downloads for one ad impression and shows the ad's view in the host activity once
 * the impression is waiting for display. setAssets resets the three counters and picks out the
 * "assets" object. loadAsset and loadAssetFrom count requests, and onAssetLoaded counts finished
 * and successful loads against expectedCount to decide when completeListener fires. show builds a
 * subclass-made ContentView and lays it out for the session orientation, and dismissView or reset
 * notify that view through onHidden before dropping it.
 */
package com.chartboost.sdk.View;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.chartboost.sdk.SdkSession;
import com.chartboost.sdk.internal.AssetLoader;
import com.chartboost.sdk.model.Impression;

import org.json.JSONObject;

public abstract class AdController
{
	public interface ResultCallback
	{
		public void onResult(String event, JSONObject params);
	}

	public interface CompleteCallback
	{
		public void onComplete();
	}

	public abstract class ContentView extends RelativeLayout implements OrientationOverlay.RotationListener
	{
		protected boolean laidOut;

		public ContentView(Context context)
		{
			super(context);
			laidOut = false;
			// Focus in touch mode lets the content view receive key events as soon as it is shown.
			setFocusableInTouchMode(true);
			requestFocus();
		}

		private boolean tryLayout(int width, int height)
		{
			try
			{
				layoutContent(width, height);
				return true;
			}
			catch (Exception ex)
			{
				// A layout failure is returned as false rather than thrown, so show can drop the
				// view and onSizeChanged can ignore it.
				ex.printStackTrace();
				return false;
			}
		}
		
		protected abstract void layoutContent(int width, int height);
					
		public void onHidden() {}

		public final boolean layoutForActivity(Activity activity)
		{
			int width = 0;
			int height = 0;
			
			try
			{
				width = getWidth();
				height = getHeight();
				
				// Before the view is attached its size is still zero, so the window's content area
				// stands in, or the decor view if that area is missing.
				if ((width == 0) || (height == 0))
				{
					View contentView = activity.getWindow().findViewById(android.R.id.content); 
					
					if (contentView == null)
					{
						contentView = activity.getWindow().getDecorView();
					}
					
					width = contentView.getWidth();
					height = contentView.getHeight();
				}
			}
			catch (Exception ex)
			{
				// Zeroing height forces the display-metrics fallback below whenever the window
				// lookup throws.
				height = 0;
			}
			
			if ((width == 0) || (height == 0))
			{
				DisplayMetrics dm = new DisplayMetrics();
				SdkSession.getInstance().getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				width = dm.widthPixels;
				height = dm.heightPixels;
			}	
			
			// Together with the swapped arguments below, sideways orientations reach layoutContent
			// as (height, width) and others unchanged. For example, a measured 480x800 reaches it
			// as 480, 800 when upright and as 800, 480 when sideways.
			if (!SdkSession.getInstance().getOrientation().isSideways())
			{
				int temp = width;
				width = height;
				height = temp;
			}
			
			return tryLayout(height, width);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			
			// Uses the same swap as layoutForActivity, so the content always sees the unrotated
			// size of the ad.
			if (!laidOut)
			{
				if (SdkSession.getInstance().getOrientation().isSideways())
				{
					tryLayout(h, w);
				}
				else
				{
					tryLayout(w, h);
				}
			}
		}

		@Override
		public final void onRotated()
		{
			// The context must be an Activity; show creates the view with the host activity.
			layoutForActivity((Activity)getContext());
		}
	}

	protected Impression impression;
	private ContentView activeView;

	public ResultCallback dataListener = null;
	public CompleteCallback readyListener = null;
	public CompleteCallback hideListener = null;
	public CompleteCallback completeListener = null;

	protected JSONObject assets;

	/**
	 * Number of onAssetLoaded reports that make up a full load; finishedCount is compared against
	 * it.
	 */
	protected int expectedCount = 0;
	/**
	 * requestedCount counts entries actually sent to AssetLoader, and loadedCount counts non-null
	 * bitmaps. finishedCount counts every report, including entries that were missing.
	 */
	private int finishedCount, requestedCount, loadedCount;

	public AdController(Impression parent)
	{
		impression = parent;
		activeView = null;
	}

	protected abstract ContentView createView(Context context);

	public void reset()
	{
		// Dismissing first lets the view run onHidden before the listeners and assets are dropped.
		dismissView();

		hideListener = null;
		completeListener = null;
		dataListener = null;
		readyListener = null;
		assets = null;
	}

	protected final void onAssetLoaded(Bitmap bitmap)
	{
		if (bitmap != null)
		{
			loadedCount += 1;
		}

		finishedCount += 1;
		// Completion fires only when loadedCount differs from requestedCount at the moment
		// finishedCount reaches expectedCount. Example: with expectedCount 3, two requested and
		// loaded entries plus one missing entry give requested 2 and loaded 2, so isLoaded is true
		// and completeListener is not called. If instead one of three requested bitmaps is null,
		// loaded 2 differs from requested 3 and it is called.
		if ((finishedCount == expectedCount) && !isLoaded())
		{
			if (completeListener != null)
				completeListener.onComplete();
		}
	}

	protected final void loadAsset(String name, AssetLoader.AssetCallback delegate)
	{
		loadAssetFrom(assets, name, delegate, null);
	}

	protected final void loadAssetFrom(JSONObject source, String name, AssetLoader.AssetCallback callback, Bundle bundle)
	{
		// A missing entry is still reported as a finished, failed load, so finishedCount can reach
		// expectedCount.
		JSONObject item = source.optJSONObject(name);

		if (item != null)
		{
			requestedCount += 1;

			String url = item.optString("url");
			String checksum = item.optString("checksum");

			AssetLoader.getInstance().loadAsset(url, checksum, callback, null, bundle);
		}
		else
		{
			onAssetLoaded((Bitmap)null);
		}
	}

	public final boolean isLoaded()
	{
		if (loadedCount != requestedCount)
		{
			return false;
		}

		// isLoaded notifies readyListener every time it returns true, including from the check in
		// onAssetLoaded.
		if (readyListener != null)
			readyListener.onComplete();

		return true;
	}

	public void setAssets(JSONObject assets)
	{
		// The counters restart here, so this must come before the loads of a new asset set.
		finishedCount = 0;
		requestedCount = 0;
		loadedCount = 0;

		this.assets = assets.optJSONObject("assets");

		// With no "assets" object nothing will be loaded, so completion is signalled at once.
		if ((this.assets == null) && (completeListener != null))
		{
			this.completeListener.onComplete();
		}
	}

	public final boolean show()
	{
		if (impression.state != Impression.ImpressionState.CBImpressionStateWaitingForDisplay)
			return false;

		// The session prepares the impression before the host activity is read and the view is
		// built.
		SdkSession.getInstance().prepareImpression(impression);
		
		Activity view = SdkSession.getInstance().getHostActivity();

		if (view == null)
		{
			activeView = null;
			return false;
		}

		activeView = createView(view);

		// A view whose layout throws is discarded, and show reports false.
		if (activeView.layoutForActivity(view))
		{
			return true;
		}

		activeView = null;

		return false;
	}

	public final ContentView getActiveView()
	{
		return activeView;
	}
	
	public final void dismissView()
	{
		// onHidden runs before the reference is cleared; calling again with no active view just
		// keeps it null.
		if (activeView != null)
			activeView.onHidden();
		
		activeView = null;
	}
}
