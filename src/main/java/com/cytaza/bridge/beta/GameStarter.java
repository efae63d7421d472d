/*
 * Runs one level of the bridge game as a libGDX activity and serves as the engine's host for
 * private file streams, cached strings, toasts, busy state, back handling and the action bar menu.
 * onCreate builds everything the other methods rely on: the string cache, the root and game
 * layouts, the per-level tutorial overlays, the ad timer and the interstitial or DirectTap setup.
 * The timer thread and the ad SDK callbacks never touch views. They post codes to uiHandler, which
 * shows or hides banners on the UI thread. They share adStatus, adPhase and adFailed, which all
 * three sides read or write.
 */
package com.cytaza.bridge.beta;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.surfaceview.FixedResolutionStrategy;
import com.chartboost.sdk.a_2;
import com.directtap.DirectTap;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.bravotra.sdk.BravoTraView;
import com.cytaza.bridge.b.Settings;
import com.cytaza.bridge.curve.BridgeGame;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GameStarter extends AndroidApplication implements View.OnClickListener, BridgeGame.GameHost {

	// Game page layout
	RelativeLayout rootLayout;
	/**
	 * Holds the engine view, tutorial overlays and the tips view, and is itself centred inside
	 * rootLayout, which also holds the banners at the bottom.
	 */
	RelativeLayout gameContainer;
	/**
	 * Stays null until the tips menu item is first chosen; canGoBack and goBack test it for null
	 * before use.
	 */
	View tipsView;

	// Tutorial data
	int[] tutorialLayouts;
	/**
	 * Only the most recently inflated tutorial is kept here, so opening tips hides that one page
	 * only.
	 */
	View tutorialView;

	// Misc other UI footprint
	Context appContext;

	// Optimization caches
	HashMap<Integer, String> stringCache;

	// Base game engine
	BridgeGame gameEngine = null;

	// Ad refresh timer
	private Timer adTimer = null;

	// Ad constants
	private int adStatus = 0;
	/**
	 * Selects the network for the next rotation window: 0 for BravoTra, 1 for AdMob and 2 for
	 * InMobi, advanced only by the timer task.
	 */
	int adPhase = 0;
	/**
	 * Set by the BravoTra and InMobi failure callbacks and cleared when either is shown again, so
	 * it is written from SDK callbacks and the UI thread.
	 */
	boolean adFailed = false;

	// AdMob field
	protected AdView adMobBanner = null;

	// BravoTra field
	protected BravoTraView bravoTraBanner = null;

	// InMobi fields
	IMAdInterstitial inMobiInterstitial;
	/**
	 * Created lazily by createInMobiBanner on the first show message and reused by later ones.
	 */
	IMAdView inMobiBanner;
	/**
	 * Shared by the banner and loadInterstitial, which creates it when the banner was never built.
	 */
	IMAdRequest inMobiRequest;

	// Chartboost fields
	a_2 chartboostHandle = null;

	// Ad messages
	private final int msgShowAdMob = 1;
	/**
	 * Every message code must stay distinct, since handleMessage matches on the value alone.
	 */
	private final int msgHideAdMob = 0;
	/**
	 * Handled by an if before the switch, so the switch needs no case for it.
	 */
	private final int msgHideTips = 2;
	/**
	 * Sent by setBusy(true); it also stops the rotation timer.
	 */
	private final int msgHideAllAds = 3;
	/**
	 * Sent by setBusy(false); the switch accepts it and does nothing.
	 */
	private final int msgRestoreAds = 4;
	/**
	 * The show and hide pairs for each network must match, because the timer always sends them in
	 * pairs.
	 */
	private final int msgShowBravoTra = 6;
	private final int msgHideBravoTra = 7;
	/**
	 * InMobi is the first network shown, on timer tick 0.
	 */
	private final int msgShowInMobi = 8;
	private final int msgHideInMobi = 9;

	// UI messages
	private final int msgToggleActionBar = 10;

	// UI thread handler - receives messages from the game and timer threads and adapts the UI accordingly
	protected Handler uiHandler = new Handler() {

		// Runs on the thread that built the handler, which is the UI thread, since the field is
		// set while the activity is being constructed.
		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == msgHideTips) {
				tipsView.setEnabled(false);
				tipsView.setVisibility(View.INVISIBLE);
			}
			// Toggles instead of showing, so each showMenu call flips the bar, and
			// dispatchTouchEvent may hide it again on the next touch.
			if (msg.what == msgToggleActionBar) {
				if (GameStarter.this.getActionBar().isShowing())
					GameStarter.this.getActionBar().hide();
				else
					GameStarter.this.getActionBar().show();
			}
			switch (msg.what) {
			case msgHideAdMob:
				if (adMobBanner != null) {
					adMobBanner.setEnabled(false);
					adMobBanner.setVisibility(View.GONE);
				}
				break;

			case msgShowAdMob:
				// The first show builds the banner hidden, so it must be enabled and made visible
				// here.
				if (adMobBanner == null) {
					createAdMobView();
					adMobBanner.setEnabled(true);
					adMobBanner.setVisibility(View.VISIBLE);
				} else {
					AdRequest r = new AdRequest();
					adMobBanner.a(r);
					adMobBanner.setEnabled(true);
					adMobBanner.setVisibility(View.VISIBLE);
				}
				break;

			case msgHideAllAds:
				// Cancelling is final: adTimer is never rescheduled, so after the first
				// setBusy(true) the banners stop rotating.
				adTimer.cancel();
				if (adMobBanner != null) {
					adMobBanner.setEnabled(false);
					adMobBanner.setVisibility(View.GONE);
				}
				if (bravoTraBanner != null) {
					bravoTraBanner.setEnabled(false);
					bravoTraBanner.setVisibility(View.GONE);
					bravoTraBanner.c();
				}
				if (inMobiBanner != null) {
					inMobiBanner.setEnabled(false);
					inMobiBanner.setVisibility(View.GONE);
				}
				if (chartboostHandle != null)
					chartboostHandle.b();
				// The interstitial exists only on levels above 3 whose number is not one more than
				// a multiple of 3, so it only loads on those levels; its listener shows it once it
				// is ready.
				if (inMobiInterstitial != null)
					GameStarter.this.loadInterstitial();
				GameStarter.this.showDirectTapFullScreen();
				break;
			case msgRestoreAds:
				break;
			case msgShowBravoTra:
				// Clearing the flag before the banner loads lets sendAdMessage send the real hide
				// message again for this window.
				adFailed = false;
				if (bravoTraBanner == null) {
					GameStarter.this.showBravoTraBanner();
				} else {
					bravoTraBanner.d();
					bravoTraBanner.setEnabled(true);
					bravoTraBanner.setVisibility(View.VISIBLE);
				}
				break;
			case msgHideBravoTra:
				if (bravoTraBanner != null) {
					bravoTraBanner.setEnabled(false);
					bravoTraBanner.setVisibility(View.GONE);
					bravoTraBanner.c();
				}
				break;
			case msgShowInMobi:
				adFailed = false;
				if (inMobiBanner == null) {
					GameStarter.this.createInMobiBanner();
				} else {
					inMobiBanner.loadNewAd();
					inMobiBanner.setEnabled(true);
					inMobiBanner.setVisibility(View.VISIBLE);
				}
				break;
			case msgHideInMobi:
				if (inMobiBanner != null) {
					inMobiBanner.setEnabled(false);
					inMobiBanner.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	// Creates a hidden AdMob banner and starts loading an ad
	public static AdView createAdMobBanner(Activity a) {
		// Builds the view hidden and disabled, so each caller decides when it becomes visible.
		AdView banner = new AdView(a, AdSize.b, "YOUR_ADMOB_PUBLISHER_ID");
		banner.setEnabled(false);
		banner.setVisibility(View.GONE);
		banner.a(new AdRequest());
		return banner;
	}

	/**
	 * The inflated layout must contain R.id.button1; its click goes to onClick, which hides the
	 * page and may show the next one.
	 */
	private void showTutorial(RelativeLayout parent, int layoutID) {
		// Add view
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		LayoutInflater inflater = LayoutInflater.from(this);
		tutorialView = inflater.inflate(layoutID, null);
		Button ok = (Button) tutorialView.findViewById(R.id.button1);
		ok.setOnClickListener(this);
		parent.addView(tutorialView, rp);
	}

	@Override
	public final DataOutputStream openOutputStream(String fileName) throws FileNotFoundException {
		// MODE_PRIVATE keeps the file in app-only storage and overwrites it; the caller owns the
		// stream and must close it.
		FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
		return new DataOutputStream(fos);
	}

	public final void showBravoTraBanner() {
		// The width scales the 300 dp base by a further 1.25 and adds a fixed 45.5 px. At density
		// 1.5 that gives 300 × 1.5 × 1.25 + 45.5 = 608 px, and the height is 50 × 1.5 + 0.5 =
		// 75.5, truncated to 75 px.
		final float scale = getResources().getDisplayMetrics().density;
		final int width = (int) ((300 * scale * 1.25f) + 45.5f);
		final int height = (int) ((50 * scale) + 0.5f);
		RelativeLayout.LayoutParams mobParam = new RelativeLayout.LayoutParams(width, height);
		mobParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mobParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bravoTraBanner = new BravoTraView(this, "YOUR_BRAVOTRA_PUBLISHER_ID", com.bravotra.sdk.d.LIVE);
		bravoTraBanner.a(new com.bravotra.sdk.b() {

			@Override
			public final void a() {
				// Any value above 200 makes the next timer tick hide every banner and cancel the
				// timer.
				adStatus = 201;
			}

			@Override
			public final void b() {
				// Both failure callbacks swap BravoTra for AdMob and set adFailed, so the
				// scheduled BravoTra hide at tick 18k+3 turns into an AdMob hide.
				uiHandler.sendEmptyMessage(msgHideBravoTra);
				uiHandler.sendEmptyMessage(msgShowAdMob);
				adFailed = true;
			}

			@Override
			public final void c() {
				uiHandler.sendEmptyMessage(msgHideBravoTra);
				uiHandler.sendEmptyMessage(msgShowAdMob);
				adFailed = true;
			}
		});
		// Bottom-centre rules put it in the same place as the AdMob and InMobi banners.
		rootLayout.addView(bravoTraBanner, mobParam);
	}

	/**
	 * Once a network has reported a failure, the scheduled message is replaced with hiding the
	 * AdMob banner. adFailed is cleared again only when BravoTra or InMobi is shown.
	 */
	final void sendAdMessage(int m) {
		// Used only for the BravoTra and InMobi hides; the AdMob hide in phase 1 is sent directly.
		if (adFailed)
			uiHandler.sendEmptyMessage(msgHideAdMob);
		else
			uiHandler.sendEmptyMessage(m);
	}

	@Override
	public final void showToast(final CharSequence what, final int dur) {
		// The engine may call this from its render thread, so the toast is built inside a Runnable
		// on the handler's thread.
		uiHandler.post(new Runnable() {
			@Override
			public final void run() {
				Toast.makeText(appContext, what, dur).show();
			}
		});
	}

	@Override
	public final void setBusy(boolean busy) {
		// Busy tears down all banners and shows full-screen ads; not busy sends a code the handler
		// ignores.
		uiHandler.sendEmptyMessage(busy ? msgHideAllAds : msgRestoreAds);
	}

	@Override
	public final DataInputStream openInputStream(String fileName) throws FileNotFoundException {
		// Throws FileNotFoundException when the file was never written, which the caller has to
		// handle.
		FileInputStream fis = openFileInput(fileName);
		return new DataInputStream(fis);
	}

	@Override
	public final String getResourceString(int id) {
		// stringCache is created in onCreate, so this must not run before it; each id costs one
		// Resources lookup, and repeats come from the map.
		String ret = stringCache.get(id);
		if (ret == null) {
			ret = getResources().getString(id);
			stringCache.put(id, ret);
		}
		return ret == null ? "[missing string]" : ret;
	}

	/**
	 * Builds the banner, attaches a listener and adds it at the bottom centre; it is called only
	 * from the show-AdMob message when no banner exists yet.
	 */
	final void createAdMobView() {
		RelativeLayout.LayoutParams adMobParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adMobParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adMobParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adMobBanner = createAdMobBanner(this);
		if (adMobBanner != null) {
			adMobBanner.a(new AdListener() {

				@Override
				public final void c() {
					// This is the only AdMob callback with a body, and it ends rotation the same
					// way as the BravoTra and InMobi ones.
					adStatus = 201;
				}

				@Override
				public final void a() {
				}

				@Override
				public final void a(AdRequest.ErrorCode errorCode) {
				}

				@Override
				public final void b() {
				}

				@Override
				public final void d() {
				}
			});
		}
		if (adMobBanner != null)
			rootLayout.addView(adMobBanner, adMobParam);
	}

	final void createInMobiBanner() {
		// On API levels below 5 the method does nothing and inMobiBanner stays null, so later show
		// messages call it again.
		if (Build.VERSION.SDK_INT >= 5) {
			int bannerSlot = 15;
			// Pick the banner slot from the screen diagonal
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// A screen of 1280 by 800 px at 160 dpi each way measures 8 by 5 inches, giving a
			// diagonal of about 9.43 and slot 11. A diagonal from 6.5 up to 9 gets 12, and
			// anything smaller keeps 15.
			float widthInches = metrics.widthPixels / metrics.xdpi;
			float heightInches = metrics.heightPixels / metrics.ydpi;
			double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
			if (diagonalInches > 9)
				bannerSlot = 11;
			else if (diagonalInches > 6.5)
				bannerSlot = 12;
			// Any exception during setup is caught silently, and the banner is only added to
			// rootLayout when every earlier step succeeded.
			try {
				inMobiBanner = new IMAdView(GameStarter.this, bannerSlot, "YOUR_INMOBI_BANNER_APP_ID");
				inMobiBanner.setRefreshInterval(-1);
				inMobiRequest = new IMAdRequest();
				inMobiBanner.setIMAdRequest(inMobiRequest);
				// The same request object is stored for reuse by loadInterstitial.
				inMobiBanner.loadNewAd(inMobiRequest);
				inMobiBanner.setIMAdListener(new IMAdListener() {
					@Override
					public final void onAdRequestCompleted(IMAdView view) {
					}

					// Same fallback as BravoTra: hide InMobi, show AdMob, and mark the failure so
					// sendAdMessage suppresses the next scheduled message.
					@Override
					public final void onAdRequestFailed(IMAdView view, IMAdRequest.ErrorCode errorCode) {
						uiHandler.sendEmptyMessage(msgHideInMobi);
						uiHandler.sendEmptyMessage(msgShowAdMob);
						adFailed = true;
					}

					@Override
					public final void onDismissAdScreen(IMAdView view) {
					}

					@Override
					public final void onLeaveApplication(IMAdView view) {
						// Ends rotation the same way as the other networks' callbacks.
						adStatus = 201;
					}

					@Override
					public final void onShowAdScreen(IMAdView view) {
					}
				});
				// Adding ad to layout programmatically
				RelativeLayout.LayoutParams adMobViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adMobViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				adMobViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rootLayout.addView(inMobiBanner, adMobViewParams);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Does nothing when no interstitial was created for this level.
	 */
	final void loadInterstitial() {
		if (inMobiInterstitial != null) {
			if (inMobiRequest == null)
				inMobiRequest = new IMAdRequest();
			inMobiInterstitial.loadNewAd(inMobiRequest);
		}
	}

	/**
	 * Any touch whose raw Y is below the bar's height closes it, so the bar stays open only for
	 * touches on the bar area itself.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Hide the action bar on touches below it
		if (ev.getRawY() > this.getActionBar().getHeight())
			this.getActionBar().hide();
		// Continue event processing
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Called only from the hide-all message, after every banner has been hidden.
	 */
	final void showDirectTapFullScreen() {
		// Full-screen
		new DirectTap.FullScreen(this).show();
	}

	@Override
	public final void finishGame() {
		// Only records RESULT_OK for the activity that started this one; it does not call finish.
		setResult(RESULT_OK);
	}

	@Override
	public final boolean useLowResolution() {
		// Reads the live display metrics on each call, so the answer follows the current
		// orientation.
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return AppPromoDialogs.isPhoneLayout(metrics) || Settings.forceLowRes;
	}

	@Override
	public final boolean canGoBack() {
		// Lets the engine treat back as closing the tips overlay only while that overlay is on
		// screen.
		return (tipsView != null) && tipsView.isShown();
	}

	@Override
	public final void goBack() {
		if (tipsView != null)
			uiHandler.sendEmptyMessage(msgHideTips);
	}

	@Override
	public final void showMenu() {
		uiHandler.sendEmptyMessage(msgToggleActionBar);
	}

	@Override
	public void onBackPressed() {
		// When the handle's call returns true, the back press is consumed and the activity stays
		// open.
		if (chartboostHandle != null && chartboostHandle.g()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Hides the clicked button's grandparent, and does nothing when that is not a
		// RelativeLayout.
		ViewParent parent = view.getParent().getParent();
		if (parent instanceof RelativeLayout) {
			RelativeLayout rl = (RelativeLayout) parent;
			rl.setEnabled(false);
			rl.setVisibility(View.GONE);
			// Handle case of multi-page tutorial
			if (tutorialLayouts != null) {
				if (tutorialLayouts[0] != 0) {
					showTutorial(gameContainer, tutorialLayouts[0]);
					tutorialLayouts[0] = 0;
				} else if (tutorialLayouts[1] != 0) {
					showTutorial(gameContainer, tutorialLayouts[1]);
					tutorialLayouts[1] = 0;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps below must run in this order: the cache and engine first, then the layouts,
		// content view and timer, because the handler and host callbacks use those fields.
		super.onCreate(savedInstanceState);

		// Clear string cache
		stringCache = new HashMap<Integer, String>();

		// Setup app base context
		appContext = this;

		// Always landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Setup initial game data
		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int[] viewport = AppPromoDialogs.computeAspectViewport(metrics);
		// Only the first two entries of the computed viewport are used, as width and height of the
		// fixed render resolution.
		cfg.resolutionStrategy = new FixedResolutionStrategy(viewport[0], viewport[1]);
		cfg.useWakelock = true;
		cfg.useAccelerometer = true;
		// The intent's "data" extra must hold a decimal level number; a missing or non-numeric
		// value makes parseInt throw and stops creation.
		int levelID = Integer.parseInt(getIntent().getExtras().getString("data"));
		String curLang = getResources().getConfiguration().locale.getISO3Language();
		boolean compatMode = AppPromoDialogs.isAffectedSamsungDevice();
		float widthInches = metrics.widthPixels / metrics.xdpi;
		float heightInches = metrics.heightPixels / metrics.ydpi;
		double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
		// For example, 800 by 480 px at 240 dpi is about 3.33 by 2 inches, a diagonal of about
		// 3.89, so that screen counts as large.
		boolean largeScreen = diagonalInches > 3.7;
		gameEngine = new BridgeGame(levelID, this, curLang, compatMode, largeScreen);

		// Setup containers
		rootLayout = new RelativeLayout(this);
		gameContainer = new RelativeLayout(this);
		// The bar is set up but hidden; showMenu and onPrepareOptionsMenu bring it back as needed.
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().hide();
		// Show fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Drop the forced non-fullscreen flag
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// Add game engine to UI
		View gameView = initializeForView(gameEngine, cfg);
		// The engine view must exist first, since hover tracking is attached to it.
		HoverTracker.attachHover(gameView, gameEngine, null);
		RelativeLayout.LayoutParams gameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		gameParams.addRule(RelativeLayout.CENTER_VERTICAL);
		gameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		gameContainer.addView(gameView, gameParams);
		// Add help dialog based on level id
		tutorialLayouts = null;
		// Levels are independent ifs, so at most one matches; tutorials are added after the game
		// view so they draw on top of it.
		if (levelID == 1) {
			tutorialLayouts = new int[2];
			showTutorial(gameContainer, R.layout.tut);
			tutorialLayouts[0] = R.layout.tut2;
			tutorialLayouts[1] = R.layout.tut3;
		}
		if (levelID == 3) {
			showTutorial(gameContainer, R.layout.tut4);
		}
		if (levelID == 9) {
			showTutorial(gameContainer, R.layout.tut5);
		}
		if (levelID == 16) {
			showTutorial(gameContainer, R.layout.tut6);
		}
		if (levelID == 18) {
			showTutorial(gameContainer, R.layout.tut7);
		}
		if (levelID == 25) {
			showTutorial(gameContainer, R.layout.tuts);
		}
		// Add game container to UI
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		containerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rootLayout.addView(gameContainer, containerParams);
		// Upload layout to UI
		setContentView(rootLayout);
		// Create ad refresh timer
		adTimer = new Timer();
		// Timer ticks every 8000 ms after a 5000 ms delay, counting ticks in adStatus. Tick 0
		// shows InMobi and tick 2 hides it. From tick 4 on, each network gets a window that opens
		// when adStatus % 18 == 0 and closes at % 18 == 3. The first window opens at tick 18,
		// roughly 149 s after start, and the phases cycle BravoTra, AdMob, InMobi.
		adTimer.schedule(new TimerTask() {

			@Override
			public final void run() {

				// Once an ad sent the user out of the app, hide all banners and stop rotating
				if (adStatus > 200) {
					uiHandler.sendEmptyMessage(msgHideAdMob);
					uiHandler.sendEmptyMessage(msgHideBravoTra);
					uiHandler.sendEmptyMessage(msgHideInMobi);
					adTimer.cancel();
				} else {

					// First round is always InMobi
					if (adStatus == 0) {
						uiHandler.sendEmptyMessage(msgShowInMobi);
					} else if (adStatus == 2) {
						sendAdMessage(msgHideInMobi);
					}

					// Alternate networks
					if (adStatus > 3) {
						if (adPhase == 0) {
							if (adStatus % 18 == 0)
								uiHandler.sendEmptyMessage(msgShowBravoTra);
							if (adStatus % 18 == 3) {
								sendAdMessage(msgHideBravoTra);
								adPhase = 1;
							}
						} else if (adPhase == 1) {
							if (adStatus % 18 == 0)
								uiHandler.sendEmptyMessage(msgShowAdMob);
							if (adStatus % 18 == 3) {
								uiHandler.sendEmptyMessage(msgHideAdMob);
								adPhase = 2;
							}
						} else if (adPhase == 2) {
							if (adStatus % 18 == 0)
								uiHandler.sendEmptyMessage(msgShowInMobi);
							if (adStatus % 18 == 3) {
								sendAdMessage(msgHideInMobi);
								adPhase = 0;
							}
						}
					}
					adStatus++;
				}
			}
		}, 5000, 8000);

		// Enable interstitials
		if ((levelID > 3) && (levelID % 3 != 1)) {
			if (Build.VERSION.SDK_INT >= 5) {
				inMobiInterstitial = new IMAdInterstitial(this, "YOUR_INMOBI_INTERSTITIAL_APP_ID");
				inMobiInterstitial.setIMAdInterstitialListener(new IMAdInterstitialListener() {
					@Override
					public final void onAdRequestLoaded(IMAdInterstitial ad) {
						// Display only if ready
						if (inMobiInterstitial.getState() == IMAdInterstitial.State.READY)
							inMobiInterstitial.show();
					}

					@Override
					public final void onAdRequestFailed(IMAdInterstitial ad, IMAdRequest.ErrorCode errorCode) {
					}

					@Override
					public final void onShowAdScreen(IMAdInterstitial ad) {
					}

					@Override
					public final void onDismissAdScreen(IMAdInterstitial ad) {
					}

					@Override
					public final void onLeaveApplication(IMAdInterstitial ad) {
					}
				});
			}
		} else {
			// Start DirectTap
			(new DirectTap.Starter(this, "YOUR_DIRECTTAP_APP_ID")).setFullScreenOrientation(3).setTestMode(false).start();
		}

		// Show promo every 12 hours
		if ((levelID == 3) || (levelID == 12)) {
			// A stored 0 means the promo has never been shown. It is then shown at once and the
			// time is recorded, and later it waits for 12 × 60 × 60 × 1000 = 43,200,000 ms to
			// pass.
			SharedPreferences prefs = getSharedPreferences("BridgePrefs", MODE_PRIVATE);
			long lastShown = prefs.getLong("lastlaunch", 0);
			if (lastShown == 0) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putLong("lastlaunch", System.currentTimeMillis());
				ed.commit();
				AppPromoDialogs.showUnlockFull(this);
			} else if (System.currentTimeMillis() >= (lastShown + (12 * 60 * 60 * 1000))) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putLong("lastlaunch", System.currentTimeMillis());
				ed.commit();
				AppPromoDialogs.showUnlockFull(this);
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Tears down the ad views and stops the timer before the superclass destroys the activity.
		if (adMobBanner != null)
			adMobBanner.a();
		if (bravoTraBanner != null) {
			// Release the BravoTra banner's web views
			WebView ws1 = null;
			WebView ws2 = null;
			// Takes the WebViews from the first two children of the banner's ViewFlipper before
			// removeAllViews, because they can no longer be reached once detached, and each is
			// destroyed only after it leaves the hierarchy.
			View ch = bravoTraBanner.getChildAt(0);
			if (ch instanceof ViewFlipper) {
				ViewFlipper vf = (ViewFlipper) ch;
				View v1 = vf.getChildAt(0);
				if (v1 instanceof WebView)
					ws1 = (WebView) v1;
				View v2 = vf.getChildAt(1);
				if (v2 instanceof WebView)
					ws2 = (WebView) v2;
			}

			bravoTraBanner.removeAllViews();

			if (ws1 != null) {
				ws1.stopLoading();
				ws1.destroy();
			}
			if (ws2 != null) {
				ws2.stopLoading();
				ws2.destroy();
			}
		}
		// Stop ad rotation
		if (adTimer != null)
			adTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns false without acting when there is no engine.
		boolean processed = false;
		if (gameEngine != null) {
			getActionBar().hide();
			// The ids match those added in onPrepareOptionsMenu: 1 reset, 2 options, 3 tips and 4
			// interface toggle; id 5 is consumed with no action.
			switch (item.getItemId()) {
			case 1:
				gameEngine.needsReset = true;
				processed = true;
				break;
			case 3:
				if (gameContainer != null) {
					// The first choice inflates tips full size over the game and hides the current
					// tutorial page.
					if (tipsView == null) {
						RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						LayoutInflater inflater = LayoutInflater.from(this);
						View v = inflater.inflate(R.layout.tips, null);
						gameContainer.addView(v, rp);
						tipsView = v;
						if (tutorialView != null) {
							tutorialView.setEnabled(false);
							tutorialView.setVisibility(View.GONE);
						}
					} else {
						// Removing and re-adding the view moves it to the last child, so it draws
						// above any tutorial added since.
						gameContainer.removeView(tipsView);
						gameContainer.addView(tipsView);
						tipsView.setEnabled(true);
						tipsView.setVisibility(View.VISIBLE);
					}
				}
				processed = true;
				break;
			case 2:
				gameEngine.openDialog();
				processed = true;
				break;
			case 4:
				gameEngine.toggleBuildMode();
				processed = true;
				break;
			case 5:
				processed = true;
				break;
			default:
				processed = super.onMenuItemSelected(featureId, item);
				break;
			}
		}
		return processed;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every call, and all items are left out while an engine dialog
		// exists and is paused.
		menu.clear();
		// Dereferences gameEngine without a null check, so it relies on onCreate having built the
		// engine.
		if ((gameEngine.dialog == null) || (!gameEngine.dialog.isPaused())) {
			menu.add(0, 1, 0, getResources().getText(R.string.menuReset)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			// The same id 4 gets a hide or show label depending on buildMode, and toggleBuildMode
			// flips that mode.
			if (gameEngine.buildMode) {
				menu.add(0, 4, 0, getResources().getText(R.string.menuHideInterface)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			} else {
				menu.add(0, 4, 0, getResources().getText(R.string.menuShowInterface)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			menu.add(0, 2, 0, getResources().getText(R.string.menuOptions)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(0, 3, 0, getResources().getText(R.string.menuTips)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Does nothing when chartboostHandle is null; when set, it receives this activity at start
		// and again at stop.
		if (chartboostHandle != null)
			chartboostHandle.a(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (chartboostHandle != null)
			chartboostHandle.b(this);
	}

}
