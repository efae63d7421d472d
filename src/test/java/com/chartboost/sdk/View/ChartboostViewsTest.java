/*
 * Robolectric tests of the Chartboost view classes: an ad controller's show and asset counting, a
 * container that swaps sides when turned, a container that mirrors an adapter, and an overlay that
 * relays rotations. Several tests change the orientation and host activity of the single
 * SdkSession. tearDown puts both back after each test so no change leaks into the next one.
 */
package com.chartboost.sdk.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chartboost.sdk.SdkSession;
import com.chartboost.sdk.internal.AssetLoader;
import com.chartboost.sdk.internal.display.rotation.Orientation;
import com.chartboost.sdk.model.Impression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Chartboost view classes that ship with the game, on the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChartboostViewsTest {
	@After
	public void tearDown() {
		SdkSession.getInstance().orientation = Orientation.ANGLE_0;
		SdkSession.getInstance().hostActivity = null;
	}

	/**
	 * Records each size passed to layoutContent as "WxH", so a test can count how many times the
	 * ad laid out its view.
	 */
	static class Interstitial extends AdController {
		final List<String> layouts = new ArrayList<String>();

		Interstitial(Impression impression) {
			super(impression);
		}

		@Override
		protected ContentView createView(Context context) {
			return new ContentView(context) {
				@Override
				protected void layoutContent(int width, int height) {
					layouts.add(width + "x" + height);
				}
			};
		}
	}

	@Test
	public void anAdShowsOnlyWhenWaitingAndCountsItsAssets() throws Exception {
		Impression impression = new Impression();
		Interstitial ad = new Interstitial(impression);
		// The host activity is set, yet show refuses while the impression is still in its initial
		// state; only the waiting state set below lets it display.
		SdkSession.getInstance().hostActivity = Robolectric.setupActivity(Activity.class);
		assertFalse(ad.show());

		impression.state = Impression.ImpressionState.CBImpressionStateWaitingForDisplay;
		assertTrue(ad.show());
		assertEquals(Impression.ImpressionState.CBImpressionStateDisplayed, impression.state);
		assertEquals(1, ad.layouts.size());
		ad.dismissView();
		assertNull(ad.getActiveView());

		final int[] ready = new int[1];
		// Both listeners add to one counter: ready adds 1 and hide adds 100, so a final value of 1
		// proves that ready ran once and hide never ran.
		ad.readyListener = new AdController.CompleteCallback() {
			@Override
			public void onComplete() {
				ready[0]++;
			}
		};
		ad.hideListener = new AdController.CompleteCallback() {
			@Override
			public void onComplete() {
				ready[0] += 100;
			}
		};
		ad.setAssets(new JSONObject("{\"assets\": {\"frame\": {\"url\": \"http://ads.invalid/frame.png\"}}}"));
		// Two assets are expected but the JSON lists only frame; the test requires the frame's URL
		// to be requested, and the ad to stay unloaded until the one bitmap arrives.
		ad.expectedCount = 2;
		ad.loadAsset("frame", null);
		ad.loadAsset("close", null);
		assertTrue(AssetLoader.getInstance().requestedUrls.contains("http://ads.invalid/frame.png"));
		assertFalse(ad.isLoaded());
		ad.onAssetLoaded(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertEquals("all assets loaded: ready, not hidden", 1, ready[0]);
	}

	@Test
	public void aSidewaysContainerSwapsTheSidesOfItsContent() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		View content = new View(activity);
		RotatableContainer container = new RotatableContainer(activity, content);
		// The orientation is set after the container is built, so the container is expected to
		// read it when measured or laid out. A 300 by 200 measure keeps the width at 300, while
		// the content gets 200 wide and 300 high.
		SdkSession.getInstance().orientation = Orientation.ANGLE_90;
		container.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		assertEquals(300, container.getMeasuredWidth());
		container.layout(0, 0, 300, 200);
		assertEquals(200, content.getLayoutParams().width);
		assertEquals(300, content.getLayoutParams().height);
		assertSame(content, container.getRotatedView());
	}

	@Test
	public void anAdapterContainerListsAndFollowsItsAdaptersViews() {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final List<String> items = new ArrayList<String>(Arrays.asList("a", "b", "c"));
		BaseAdapter adapter = new BaseAdapter() {
			public int getCount() { return items.size(); }
			public Object getItem(int i) { return items.get(i); }
			public long getItemId(int i) { return i; }
			public View getView(int i, View reuse, ViewGroup parent) {
				// getView rebinds the view it is handed, so the identity check after the change
				// shows that the container passed its old first child back in.
				TextView view = reuse != null ? (TextView) reuse : new TextView(activity);
				view.setText(items.get(i));
				return view;
			}
		};
		AdapterContainer container = new AdapterContainer(activity, LinearLayout.VERTICAL);
		container.setAdapter(adapter);
		LinearLayout content = container.getContent();
		assertEquals(3, content.getChildCount());
		View first = content.getChildAt(0);

		// Removing "a" leaves two items: the container drops one child and keeps the first view,
		// which now shows "b".
		items.remove(0);
		adapter.notifyDataSetChanged();
		assertEquals(2, content.getChildCount());
		assertSame("views are reused", first, content.getChildAt(0));
		assertEquals("b", ((TextView) content.getChildAt(0)).getText().toString());

		container.setOrientation(LinearLayout.HORIZONTAL);
		assertSame(content, ((ViewGroup) container.getContainer()).getChildAt(0));
	}

	@Test
	public void anOverlayKeepsItsViewAndRelaysRotations() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		final int[] rotations = new int[1];
		class Wrapped extends View implements OrientationOverlay.RotationListener {
			Wrapped() { super(activity); }
			public void onRotated() { rotations[0]++; }
		}
		Wrapped wrapped = new Wrapped();
		OrientationOverlay overlay = new OrientationOverlay(activity, wrapped);
		assertSame(wrapped, overlay.getWrappedView());
		assertSame(overlay, overlay.getFrame().getParent());

		// With the session still at ANGLE_0, a reading of 10 degrees gives no rotation. After the
		// session is set to ANGLE_270, readings of 270 and 275 give one call in all, so the
		// listener reports a change of orientation, not each reading.
		overlay.orientationListener.onOrientationChanged(10);
		assertEquals(0, rotations[0]);
		SdkSession.getInstance().orientation = Orientation.ANGLE_270;
		overlay.orientationListener.onOrientationChanged(270);
		overlay.orientationListener.onOrientationChanged(275);
		assertEquals(1, rotations[0]);
		overlay.disableOrientationListener();
		assertNull(overlay.orientationListener);
	}
}
