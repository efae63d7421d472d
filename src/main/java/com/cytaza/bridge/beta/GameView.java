/*
 * Draws and handles touch for the game's front-end screens: an animated menu scene with a truck
 * crossing a scrolling background, a two-entry vehicle or level sub-menu, and a scrollable grid of
 * level tiles. The constructor decodes each sheet, scales it to the screen height and cuts fixed
 * source rectangles into sprites. onDraw picks what to paint from inMenu, vehicleMode,
 * levelSelectMode and mode. A gesture runs onPress, then onDrag, then hitButton or selectAt; these
 * share selectedIndex, downX/downY, lastY, scrollOffset and dragged, and selectAt, onDraw and
 * consumeMessagePending pass the message flags along in that order.
 */
package com.cytaza.bridge.beta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public final class GameView extends View {
	/**
	 * Time of the previous menu frame; onDraw moves the truck and the blink wobble by the gap, so
	 * motion follows elapsed time rather than frame rate.
	 */
	long lastFrameTime = System.currentTimeMillis();
	/**
	 * True only when the background, vehicle and wheel sheets all loaded; drawing the truck scene
	 * and recycling those three sheets both depend on it.
	 */
	boolean hdAssetsLoaded = false;
	final float baseSpacing = 21;
	/**
	 * Horizontal offset into the background bitmap in screen pixels; drawTrack subtracts it so the
	 * tracks move with the background.
	 */
	float scrollX = 0;
	/**
	 * -1 when no entry is under the finger, otherwise the row index used to place selectionCursor.
	 */
	int selectedIndex = -1;
	/**
	 * Swings between -1.5 and 1.5, and wobbleSpeed flips sign at each end; it drives the alpha of
	 * the two blink sprites.
	 */
	float wobble = 1;
	float wobbleSpeed = 0.2f;
	/**
	 * Set once a single drag step moves more than 30 px vertically; hitButton then ignores the
	 * release so a scroll is not read as a tap.
	 */
	boolean dragged;
	boolean trailerVisible = false;
	boolean messageVisible = false;
	/**
	 * Set by onDraw only after a frame with the message has been drawn, so consumeMessagePending
	 * reports it only after that.
	 */
	boolean messagePending = false;
	boolean inMenu = true;
	final String loadingText;
	Bitmap menuBitmap;
	Bitmap menuBitmap2;
	Bitmap levelSelBitmap;
	Bitmap sLevelBitmap;
	Bitmap backgroundBitmap;
	Bitmap vehicleBitmap;
	Bitmap vehicleHdBitmap;
	Paint paint;
	Rect dstRect, srcRect;
	/**
	 * Ratio 480 / screenHeight; sheet coordinates are divided by it, e.g. on an 800 px tall screen
	 * scale is 0.6 and a 61 px row becomes about 101.7 px.
	 */
	float scale;
	/**
	 * Truck x in background pixels; it starts half a screen left of the origin so the truck drives
	 * in from off-screen.
	 */
	float vehicleX;
	int screenHeight;
	int screenWidth;
	boolean bonusLocked;
	boolean vehicleMode;
	boolean levelSelectMode;
	int levelCount;
	/**
	 * 0 selects the main level set; any other value selects the second set, whose indices selectAt
	 * offsets by 100.
	 */
	private int mode;
	/**
	 * unlockedMain is compared with raw tile indices, unlockedLevels with indices already offset
	 * by 100, so it is held in that offset range.
	 */
	int unlockedMain, unlockedLevels;
	float downX, downY;
	int lastY;
	/**
	 * Vertical offset of the tile grid, kept by onDrag between -2/3 of the screen height and
	 * 50/scale.
	 */
	int scrollOffset;
	int messageIndex;
	BitmapSprite menuItemC;
	BitmapSprite menuItemE;
	BitmapSprite menuItemD;
	BitmapSprite menuItemA;
	BitmapSprite selectionCursor;
	BitmapSprite menuItemB;
	BitmapSprite vehicleMenuLeft;
	BitmapSprite vehicleMenuRight;
	BitmapSprite titleLogo;
	BitmapSprite levelMenuLeft;
	BitmapSprite levelMenuRight;
	BitmapSprite blinkLeft;
	BitmapSprite blinkRight;
	BitmapSprite footerLogo;
	BitmapSprite headerBar;
	BitmapSprite footerBar;
	BitmapSprite tileIcon;
	BitmapSprite wheelLeft;
	BitmapSprite wheelRight;
	BitmapSprite trailerSprite;
	BitmapSprite truckSprite;
	/**
	 * 30 tiles cut from a sheet of 5 columns by 6 rows of 100x83 cells, stored row by row.
	 */
	BitmapSprite[] tiles;
	PressableButton rateButton;
	PressableButton getGameButton;

	public GameView(Context context, int width, int height) {
		super(context);
		screenWidth = width;
		screenHeight = height;
		scale = 0;
		{
			loadingText = context.getResources().getText(R.string.Loading).toString();
			// All later sizes are derived from a layout 480 px tall.
			scale = 480f / screenHeight;
			menuBitmap = loadBitmapSafe(R.drawable.menu);
			menuBitmap2 = loadBitmapSafe(R.drawable.menu2);
			levelSelBitmap = loadBitmapSafe(R.drawable.levelsel);
			sLevelBitmap = loadBitmapSafe(R.drawable.slevel);
			// The three truck-scene sheets load as a chain, each tried only if the one before
			// succeeded, because loadScaledBitmap returns null on failure instead of throwing.
			backgroundBitmap = loadScaledBitmap(R.drawable.liv2);
			if (backgroundBitmap != null) {
				vehicleBitmap = loadScaledBitmap(R.drawable.vehicle);
				if (vehicleBitmap != null) {
					vehicleHdBitmap = loadScaledBitmap(R.drawable.liv2x);
					if (vehicleHdBitmap != null) {
						hdAssetsLoaded = true;
					}
				}
			}
			// On a partial load the sheets that did load are recycled and nulled, and
			// hdAssetsLoaded stays false so onDraw and releaseBitmaps leave them alone.
			if (!hdAssetsLoaded) {
				if (backgroundBitmap != null)
					backgroundBitmap.recycle();
				if (vehicleBitmap != null)
					vehicleBitmap.recycle();
				if (vehicleHdBitmap != null)
					vehicleHdBitmap.recycle();
				vehicleHdBitmap = null;
				vehicleBitmap = null;
				backgroundBitmap = null;
			}

			Bitmap rateBitmap = loadBitmapSafe(R.drawable.rate);
			// Button positions are fractions of the screen size, not sheet coordinates.
			rateButton = new PressableButton(rateBitmap, 0.05f * screenWidth, 0.8f * screenHeight);
			Bitmap getGameBitmap = loadBitmapSafe(R.drawable.getgame);
			getGameButton = new PressableButton(getGameBitmap, 0.05f * screenWidth, 0.05f * screenHeight);
		}
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(16);
		paint.setColor(Color.RED);
		dstRect = new Rect(0, 0, screenWidth, screenHeight);
		srcRect = new Rect((int)scrollX, 0, screenWidth + (int)scrollX, screenHeight);
		vehicleX = -screenWidth / 2;
		// Sheet coordinates are given for the 480 px layout and divided by scale, matching the
		// sheets that were scaled in the same ratio.
		menuItemC = new BitmapSprite(menuBitmap, 0, 0, 253 / scale, 61 / scale, paint);
		menuItemE = new BitmapSprite(menuBitmap, 0, 62 / scale, 253 / scale, 121 / scale, paint);
		menuItemD = new BitmapSprite(menuBitmap, 0, 124 / scale, 253 / scale, 182 / scale, paint);
		menuItemA = new BitmapSprite(menuBitmap, 255 / scale, 0 / scale, 509 / scale, 61 / scale, paint);
		selectionCursor = new BitmapSprite(menuBitmap, 255 / scale, 61 / scale, 509 / scale, 121 / scale, paint);
		menuItemB = new BitmapSprite(menuBitmap, 255 / scale, 124 / scale, 509 / scale, 182 / scale, paint);
		vehicleMenuLeft = new BitmapSprite(menuBitmap, 0, 183 / scale, 253 / scale, 242 / scale, paint);
		vehicleMenuRight = new BitmapSprite(menuBitmap, 255 / scale, 183 / scale, 509 / scale, 242 / scale, paint);
		titleLogo = new BitmapSprite(menuBitmap2, 0, 0, 302 / scale, 385 / scale, paint);
		levelMenuLeft = new BitmapSprite(menuBitmap2, 0, 387 / scale, 256 / scale, 446 / scale, paint);
		levelMenuRight = new BitmapSprite(menuBitmap2, 0, 447 / scale, 256 / scale, 509 / scale, paint);
		blinkLeft = new BitmapSprite(menuBitmap2, 261 / scale, 398 / scale, 300 / scale, 440 / scale, paint);
		blinkRight = new BitmapSprite(menuBitmap2, 261 / scale, 454 / scale, 300 / scale, 496 / scale, paint);
		footerLogo = new BitmapSprite(menuBitmap2, 0 / scale, 508 / scale, 126 / scale, 538 / scale, paint);
		headerBar = new BitmapSprite(levelSelBitmap, 0, 0, 723 / scale, 92 / scale, paint);
		footerBar = new BitmapSprite(levelSelBitmap, 0, 93 / scale, 723 / scale, 114 / scale, paint);
		tileIcon = new BitmapSprite(levelSelBitmap, 724 / scale, 0, 770 / scale, 90 / scale, paint);
		// Without the scene sheets these four sprites stay null; onDraw reaches them only when
		// hdAssetsLoaded is true.
		if (hdAssetsLoaded) {
			wheelLeft = new BitmapSprite(vehicleHdBitmap, 0, 0, 162 / scale, 94 / scale, paint);
			wheelRight = new BitmapSprite(vehicleHdBitmap, 163 / scale, 0, 292 / scale, 94 / scale, paint);
			trailerSprite = new BitmapSprite(vehicleBitmap, 0, 0, 185 / scale, 75 / scale, paint);
			truckSprite = new BitmapSprite(vehicleBitmap, 186 / scale, 0, 464 / scale, 75 / scale, paint);
		}
		tiles = new BitmapSprite[30];
		// Example: cell x=2, y=1 becomes index 7 and covers sheet pixels 200..300 by 83..166
		// before scaling.
		for (int y = 0; y < 6; ++y) {
			for (int x = 0; x < 5; ++x) {
				tiles[y * 5 + x] = new BitmapSprite(sLevelBitmap, (x * 100 + 0) / scale,
						(y * 83 + 0) / scale, (x * 100 + 100) / scale, (y * 83 + 83) / scale,
						paint);}}
	}

	/**
	 * Maps a point to one of five menu rows, or -1. The hit column starts at 60% of the width and
	 * is 253/scale wide; rows start at 18%, 31%, 44%, 57% and 70% of the height and are 61/scale
	 * tall, with strict bounds so an edge point misses. Example at 800x480, scale 1: x=500, y=100
	 * falls in 86.4..147.4 and gives 0.
	 */
	private int menuHitIndex(float x, float y) {
		if (x > screenWidth * 0.6f &&
				x < screenWidth * 0.6f + 253 / scale) {
			if (y > screenHeight * 0.18f && y < screenHeight * 0.18f + 61 / scale) {
				return 0;
			}
			if (y > screenHeight * 0.31f && y < screenHeight * 0.31f + 61 / scale) {
				return 1;
			}
			if (y > screenHeight * 0.44f && y < screenHeight * 0.44f + 61 / scale) {
				return 2;
			}
			if (y > screenHeight * 0.57f && y < screenHeight * 0.57f + 61 / scale) {
				return 3;
			}
			if (y > screenHeight * 0.70f && y < screenHeight * 0.70f + 61 / scale) {
				return 4;
			}
		}
		return -1;
	}

	/**
	 * Clears pending so that onDraw must draw the message again before consumeMessagePending can
	 * report it.
	 */
	private void showMessage(int index) {
		messageVisible = true;
		messagePending = false;
		messageIndex = index;
	}

	private void fillRect(Canvas canvas, float x, float y, float width, float height) {
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/**
	 * Paints one straight track segment between two points in 480 px layout coordinates. It
	 * converts them to screen space, offsets the start along the segment's normal, and rotates the
	 * canvas so an axis-aligned bar of length plus 4/scale and thickness 8/scale lies along the
	 * segment. The endpoints must differ, since the normal is divided by the length.
	 */
	private void drawTrack(Canvas canvas, float left, float top, float right, float bottom, boolean drawCross) {
		float trackThickness = 8 / scale;
		float trackExtra = 4 / scale;
		// Only x follows the background scroll; y stays fixed on screen.
		float x0 = left / scale - scrollX;
		float x1 = right / scale - scrollX;
		float y0 = top / scale;
		float y1 = bottom / scale;
		float lineDx = x0 - x1;
		float lineDy = y0 - y1;
		float lineLen = (float) Math.sqrt(lineDx * lineDx + lineDy * lineDy);
		float perpX = lineDy / lineLen;
		float perpY = -lineDx / lineLen;
		float trackNudge = 5 / scale;

		// atan2(0, -1) is pi.
		double pi = Math.atan2(0.0D, -1.0D);
		// lineDx and lineDy point from end to start, so pi is subtracted to flip the direction;
		// e.g. a segment from x 160 to 280 gives atan2(0, -120) = pi, so the angle becomes 0 and
		// the bar extends rightwards.
		double angle = Math.atan2(lineDy, lineDx) - pi;
		// Wraps the angle into [-pi, pi] before converting it to the degrees canvas.rotate takes.
		while (angle > pi) {
			angle -= 2.0D * pi;
		}

		while (angle < -pi) {
			angle += 2.0D * pi;
		}

		double angleDeg = (angle / pi) * 180.0D;
		// drawCross only chooses between two fixed fill colours.
		if (drawCross) {
			this.paint.setColor(-15658735);
		} else {
			this.paint.setColor(-5921371);
		}

		// For a left-to-right horizontal segment perpY is 1, so the bar starts 5/scale above the
		// line and its 8/scale thickness straddles it.
		float cx0 = x0 - perpX * trackNudge;
		float cy0 = y0 - perpY * trackNudge;

		float rectX = 0;
		float rectY = 0;
		float rectW = lineLen + trackExtra;
		float rectH = trackThickness;

		float locX = cx0;
		float locY = cy0;
		float rot = (float) angleDeg;
		// save and restore keep the translation and rotation from leaking into later draws.
		canvas.save();
		canvas.translate(locX, locY);
		canvas.rotate(rot);
		fillRect(canvas, rectX, rectY, rectW, rectH);
		canvas.restore();
	}

	/**
	 * Two-row version of menuHitIndex for the level sub-menu: rows at 30% and 50% of the height,
	 * in the same column.
	 */
	private int levelHitIndex(float x, float y) {
		if (x > screenWidth * 0.6f &&
				x < screenWidth * 0.6f + 253 / scale) {
			if (y > screenHeight * 0.3f && y < screenHeight * 0.3f + 61 / scale) {
				return 0;
			}
			if (y > screenHeight * 0.5f && y < screenHeight * 0.5f + 61 / scale) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Decodes once; if that throws an Exception it requests a garbage collection and retries once,
	 * letting a second failure propagate to the caller.
	 */
	private Bitmap loadBitmapSafe(int resId) {
		Bitmap result = null;
		try {
			result = decodeBitmap(resId);
		} catch (Exception e) {
			System.gc();
			result = decodeBitmap(resId);
		}
		return result;
	}

	/**
	 * Same hit areas as levelHitIndex, used for the two vehicle entries.
	 */
	private int vehicleHitIndex(float x, float y) {
		if (x > screenWidth * 0.6f &&
				x < screenWidth * 0.6f + 253 / scale) {
			if (y > screenHeight * 0.3f && y < screenHeight * 0.3f + 61 / scale) {
				return 0;
			}
			if (y > screenHeight * 0.5f && y < screenHeight * 0.5f + 61 / scale) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Decodes with density scaling off so the sheet keeps its 480 px layout size. At exactly 480
	 * px height it is returned unchanged, otherwise it is resized by 1/scale. Unlike decodeBitmap,
	 * a failure returns null instead of throwing, and a failed resize recycles the original first.
	 */
	private Bitmap loadScaledBitmap(int resId) {
		Bitmap bitmap;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			bitmap = BitmapFactory.decodeResource(getResources(), resId, opts);
			if (this.screenHeight == 480) {
				return bitmap;
			}
		} catch (Exception e) {
			return null;
		}
		try {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					(int) (bitmap.getWidth() / this.scale),
					(int) (bitmap.getHeight() / this.scale), true);
			// createScaledBitmap can return the same object when the size is unchanged; recycling
			// it then would destroy the result.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		} catch (Exception e) {
			bitmap.recycle();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Same decode and resize as loadScaledBitmap but without a catch, so errors reach the retry in
	 * loadBitmapSafe.
	 */
	private Bitmap decodeBitmap(int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, opts);
		if (this.screenHeight != 480) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					(int)(bitmap.getWidth() / this.scale),
					(int)(bitmap.getHeight() / this.scale), true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}

	/**
	 * Recycles every sheet that sprites and buttons draw from, so the view must not be drawn
	 * afterwards.
	 */
	public final void releaseBitmaps() {
		if (hdAssetsLoaded) {
			backgroundBitmap.recycle();
			vehicleBitmap.recycle();
			vehicleHdBitmap.recycle();
		}
		menuBitmap.recycle();
		menuBitmap2.recycle();
		levelSelBitmap.recycle();
		sLevelBitmap.recycle();
		rateButton.bitmap.recycle();
		getGameButton.bitmap.recycle();
	}

	/**
	 * Starts a gesture. The sub-menus only update the highlight and return, so downX, downY, lastY
	 * and dragged are reset only for the main menu and the tile grid; the main menu also forwards
	 * the press to both buttons.
	 */
	final void onPress(int x, int y) {
		if (this.inMenu) {
			if (vehicleMode) {
				this.selectedIndex = vehicleHitIndex(x, y);
				return;
			} else if (levelSelectMode) {
				this.selectedIndex = levelHitIndex(x, y);
				return;
			} else {
				this.selectedIndex = menuHitIndex(x, y);
				this.rateButton.press(x, y);
				getGameButton.press(x, y);
			}
		}
		this.downX = x;
		this.downY = y;
		this.lastY = y;
		this.dragged = false;
	}

	/**
	 * In menus the hit test runs again so the highlight follows the finger. On the tile grid the
	 * vertical move since lastY is added to scrollOffset and clamped, e.g. at height 480 and scale
	 * 1 the range is -320..50.
	 */
	final void onDrag(int fingerX, int fingerY) {
		if (this.inMenu) {
			if (vehicleMode) {
				this.selectedIndex = vehicleHitIndex(fingerX, fingerY);
			} else if (levelSelectMode) {
				this.selectedIndex = levelHitIndex(fingerX, fingerY);
			} else {
				this.selectedIndex = menuHitIndex(fingerX, fingerY);
				this.rateButton.drag(fingerX, fingerY);
				getGameButton.drag(fingerX, fingerY);
			}
		} else {
			float delta = fingerY - this.lastY;
			if (delta != 0.0F) {
				this.scrollOffset = (int)(this.scrollOffset + delta);
				int scrollMin = -this.screenHeight * 2 / 3;
				if (this.scrollOffset < scrollMin) {
					this.scrollOffset = scrollMin;
				}

				float scrollMax = 50.0F / this.scale;
				if (this.scrollOffset > (int)scrollMax) {
					this.scrollOffset = (int)scrollMax;
				}

				// lastY advances only when the finger moved, so each step is measured from the
				// previous position.
				this.lastY = fingerY;
			}

			// The threshold applies to one step, not the whole gesture, so a slow drag made of
			// many small steps leaves dragged false.
			if (Math.abs(delta) > 30.0F) {
				this.dragged = true;
			}
		}
	}

	/**
	 * Returns true once for a message that has been drawn and hides it; later calls return false
	 * until selectAt shows a message and onDraw draws it again.
	 */
	final boolean consumeMessagePending() {
		boolean hadPending = false;
		if (this.messagePending) {
			this.messageVisible = false;
			this.messagePending = false;
			hadPending = true;
		}
		return hadPending;
	}

	/**
	 * Resolves a release on the main menu: 5 for the rate button, 7 for the get-game button,
	 * otherwise the menu row 0..4 or -1. The rate button is checked first, so the get-game button
	 * is not released when both match. After a drag it returns -1 and leaves selectedIndex as it
	 * was.
	 */
	final int hitButton(int x, int y) {
		int result = -1;
		if (!this.dragged) {
			this.selectedIndex = -1;
			if (rateButton.release(x, y)) {
				result = 5;
			} else if (getGameButton.release(x, y)) {
				result = 7;
			} else {
				result = this.menuHitIndex(x, y);
			}
		}
		return result;
	}

	final void resetMode() {
		this.mode = 0;
		if (this.mode == 1) {
			this.scrollOffset = 21;
		}
	}

	/**
	 * Turns a tap on the tile grid into a level index or -1. Taps more than 40 px from the press
	 * are ignored, and taps above 92/scale return to the menu. y is shifted back by scrollOffset,
	 * then matched against 6 columns spaced 16% of the width from 2%, and 7 rows spaced 21% of the
	 * height from 21%. Example at 800x480, scale 1, scrollOffset 0: tap (150, 230) hits column 1
	 * (144..244) and row 1 (201.6..284.6), giving 7.
	 */
	final int selectAt(int x, int y) {
		int result = -1;
		if (Math.abs(this.downX - x) > 40.0F || Math.abs(this.downY - y) > 40.0F) {
			return result;
		}
		if (y < 92.0F / this.scale) {
			this.inMenu = true;
			return result;
		}
		y -= this.scrollOffset;
		int rowMatch = -1;
		int col;
		// The column loop stops at the first match, but every row is tested for that column.
		for(col = 0; col < 6 && result == -1; ++col) {
			if (x > this.screenWidth * 0.02F + col * 16.0F / 100.0F * this.screenWidth &&
					x < this.screenWidth * 0.02F + col * 16.0F / 100.0F * this.screenWidth + 100.0F / this.scale) {
				for(int row = 0; row < 7; ++row) {
					if (y > this.screenHeight * 0.21f + row * 21.0F / 100.0F * this.screenHeight
							&& y < this.screenHeight * 0.21f + 83.0F / this.scale + row * 21.0F / 100.0F * this.screenHeight) {
						if (row < 4) {
							rowMatch = row;
						}
						// the fifth row is the gap between the two tile blocks
						if (row == 4) {
							return -1;
						}
						// Rows after the gap move up by one, so grid rows 5 and 6 give indices
						// 24..35 in steps of 6 per row.
						if (row > 4) {
							rowMatch = row - 1;
						}
					}
				}
				if (rowMatch != -1) {
					result = rowMatch * 6 + col;
				}
			}
		}
		if (result == -1) {
			return result;
		}
		// The index is returned whether or not a message appears; in the main set a message shows
		// for unlocked indices below 16, for 24 only while bonusLocked, and always for 25..27,
		// each with message index result + 1.
		if (this.mode == 0) {
			if (result < 16) {
				if (result < this.unlockedMain || result == 0) {
					this.showMessage(result + 1);
				}
			}
			if (this.bonusLocked && result == 24) {
				this.showMessage(result + 1);
			}
			if (result == 25 || result == 26) {
				this.showMessage(result + 1);
			}
			if (result == 27) {
				this.showMessage(result + 1);
			}
		} else {
			// Second set: indices become 100 and up, and messages for 124..127 use result + 2
			// rather than + 1.
			result += 100;
			if (result < 119) {
				if (result < this.unlockedLevels || result == 0) {
					this.showMessage(result + 1);
				}
			}
			if (result == 124 || result == 125 || result == 126 || result == 127) {
				this.showMessage(result + 2);
			}
		}
		// Redraws so a newly shown message appears.
		this.invalidate();
		return result;
	}

	/**
	 * Exposes the sub-menu hit tests to callers in the package without touching selectedIndex.
	 */
	final int levelIndexAt(int x, int y) {
		return levelHitIndex(x, y);
	}

	final int vehicleIndexAt(int x, int y) {
		return vehicleHitIndex(x, y);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(Color.BLACK);
		// Clears to black each frame because neither screen covers the whole view.
		canvas.drawRect(0, 0, screenWidth, screenHeight, paint);
		if (!inMenu) {
			if (mode == 0) {
				// Main set: the first 24 tiles in a 6x4 grid, row r drawn at 21% * (r + 1) of the
				// height, the same geometry selectAt tests.
				for (int row = 0; row < 4; ++row) {
					for (int col = 0; col < 6; ++col) {
						int tileIndex = col + row * 6;
						tiles[row * 6 + col].draw(canvas, 16.0f * col / 100.0f * screenWidth + 0.02f * screenWidth,
								21.0f * (row + 1) / 100.0f * screenHeight + scrollOffset);
						// Tiles 16 and above are covered with a fill in a fixed colour.
						if (tileIndex >= 16) {
							paint.setColor(587059751);
							fillRect(canvas, 16.0f * col / 100.0f * screenWidth + 0.02f * screenWidth,
									21.0f * (row + 1) / 100.0f * screenHeight + scrollOffset,
									100.0f / scale,
									83.0f / scale);
							paint.setColor(Color.BLACK);
						}
						// The icon marks tiles from unlockedMain up to 23; its y uses row rather
						// than row + 1 plus 25%, putting it 4% of the height below the tile top
						// and 4% of the width right of its left edge.
						if (tileIndex >= unlockedMain && tileIndex <= 23) {
							tileIcon.draw(canvas, 16.0f * col / 100.0f * screenWidth + 0.06f * screenWidth,
									21.0f * row / 100.0f * screenHeight + scrollOffset + 0.25f * screenHeight);
						}
					}
				}

				// tiles[6] is drawn again below the grid at 126% of the height, so it is reached
				// only by scrolling.
				tiles[6].draw(canvas, 0.02f * screenWidth,
						screenHeight * 1.26f + scrollOffset);
				if (!bonusLocked) {
					paint.setColor(Color.argb(80, 0, 0, 0));
					fillRect(canvas, 0.02f * screenWidth,
							screenHeight * 1.26f + scrollOffset, 100.0f / scale, 83.0f / scale);
					paint.setColor(Color.BLACK);
				}
				paint.setColor(-142809);
				paint.setTextSize(32.0f / scale);
				paint.setFakeBoldText(true);
				canvas.drawText("S", 0.08f * screenWidth,
						screenHeight * 1.05f + scrollOffset + 0.32f * screenHeight, paint);
				paint.setColor(Color.BLACK);

				// Tiles 24..29 fill columns 1 to 5 of grid row 6 and then column 0 of row 7; e.g.
				// tileIndex 5 gives column 0 at 147% of the height.
				for (int tileIndex = 0; tileIndex < 6; ++tileIndex) {
					tiles[tileIndex + 24].draw(canvas, 16.0f * ((tileIndex + 1) % 6) / 100.0f * screenWidth + 0.02f * screenWidth,
							21.0f * (tileIndex / 5 + 6) / 100.0f * screenHeight + scrollOffset);
				}

				// The last three of these, tiles 27..29, get the overlay and the icon.
				for (int locked = 3; locked < 6; ++locked) {
					paint.setColor(587059751);
					fillRect(canvas, 16.0f * ((locked + 1) % 6) / 100.0f * screenWidth + 0.02f * screenWidth,
							21.0f * (locked / 5 + 6) / 100.0f * screenHeight + scrollOffset,
							100.0f / scale,
							83.0f / scale);
					paint.setColor(Color.BLACK);
					tileIcon.draw(canvas, 16.0f * ((locked + 1) % 6) / 100.0f * screenWidth + 0.06f * screenWidth,
							21.0f * (locked / 5 + 5) / 100.0f * screenHeight + scrollOffset + 0.25f * screenHeight);
				}

				// The header and the bar at 90/scale stay fixed on screen; the lower bar and the
				// logo scroll with scrollOffset.
				headerBar.draw(canvas, 0.0f, -1.0f);
				footerBar.draw(canvas, 0.0f, 90.0f / scale);
				footerBar.draw(canvas, 0.0f, screenHeight * 1.23f + scrollOffset);
				footerLogo.draw(canvas, screenWidth * 0.5f - 63.0f / scale,
						0.84f * screenHeight + scrollOffset + 0.25f * screenHeight);
			}

			else {
				// Second set: the same 6x4 grid, with icons on indices at or above unlockedLevels
				// - 100, converting back from the offset range.
				for (int row = 0; row < 4; ++row) {
					for (int x = 0; x < 6; ++x) {
						tiles[row * 6 + x].draw(canvas, 16.0f * x / 100.0f * screenWidth + 0.02f * screenWidth,
								21.0f * (row + 1) / 100.0f * screenHeight + scrollOffset);
						if (row * 6 + x >= unlockedLevels - 100) {
							tileIcon.draw(canvas, 16.0f * x / 100.0f * screenWidth + 0.06f * screenWidth,
									21.0f * row / 100.0f * screenHeight + scrollOffset + 0.25f * screenHeight);
						}
					}
				}

				// Only three extra tiles, all on grid row 6 in columns 0..2.
				for (int col = 0; col < 3; ++col) {
					tiles[col + 24].draw(canvas, 16.0f * col / 100.0f * screenWidth + 0.02f * screenWidth,
							screenHeight * 1.26f + scrollOffset);
				}

				headerBar.draw(canvas, 0.0f, -1.0f);
				footerBar.draw(canvas, 0.0f, 90.0f / scale);
				footerBar.draw(canvas, 0.0f, screenHeight * 1.23f + scrollOffset);
				footerLogo.draw(canvas, screenWidth * 0.5f - 63.0f / scale,
						0.84f * screenHeight + scrollOffset + 0.25f * screenHeight);
			}

			if (messageVisible) {
				paint.setColor(-142809);
				canvas.drawText(loadingText, screenWidth / 2, screenHeight * 0.9f, paint);
				paint.setColor(Color.BLACK);
				// Set after the text is drawn, so consumeMessagePending can tell that a frame
				// showed it.
				messagePending = true;
			}

		}
		else { // vehicle select, start menu etc
			long currentTime = System.currentTimeMillis();
			long timeSinceLastFrame = currentTime - lastFrameTime;
			if (hdAssetsLoaded) {
				// Elapsed ms divided by a random 8..10 each frame, so the truck jitters; e.g. 16
				// ms at scale 1 moves it 1.6 to 2 px.
				vehicleX += timeSinceLastFrame / (8.0F + (float) Math.random() * 2.0F) / scale;
				// once the truck has passed the scene, restart it on the left and randomly show the trailer
				if (vehicleX > backgroundBitmap.getWidth() + screenWidth * 2) {
					vehicleX = -screenWidth + (float) Math.random() * screenWidth / 4;
					// About nine restarts in ten show the trailer.
					if (Math.random() > 0.1) {
						trailerVisible = true;
					} else {
						trailerVisible = false;
					}
				}
				// The view follows the truck half a screen behind it, clamped to [0, background
				// width - screenWidth].
				float scrollStart = vehicleX - screenWidth / 2;
				if (scrollStart < 0.0F) {
					scrollStart = 0.0F;
				}

				if (scrollStart > backgroundBitmap.getWidth() - screenWidth) {
					scrollStart = backgroundBitmap.getWidth() - screenWidth;
				}
				this.scrollX = scrollStart;
				// The source window is the size of the screen, so the background is copied 1:1
				// without stretching.
				srcRect.left = (int) scrollX;
				srcRect.top = 0;
				srcRect.right = screenWidth + (int) scrollX;
				srcRect.bottom = screenHeight;
				canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, paint);
				// The trailer sits 185/scale, its own width, behind the truck.
				truckSprite.draw(canvas, vehicleX - scrollX, 243 / scale);
				if (trailerVisible) {
					trailerSprite.draw(canvas, vehicleX - scrollX - 185 / scale, 243 / scale);
				}

				// Draws static terrain
				int i;
				// Coordinates are in the 480 px layout and drawTrack applies scale and scrollX.
				// Each step is one 120-unit panel, with lower members at y 320, upper members at
				// 240 and diagonals joining them, in two groups from x 160 and x 880.
				for (i = 0; i < 5; ++i) {
					drawTrack(canvas, 160 + i * 120, 320, 280 + i * 120, 320, true);
				}

				for (i = 0; i < 4; ++i) {
					drawTrack(canvas, 240 + i * 120, 240, 360 + i * 120, 240, false);
				}

				for (i = 0; i < 5; ++i) {
					drawTrack(canvas, 160 + i * 120, 320, 240 + i * 120, 240, false);
					drawTrack(canvas, 240 + i * 120, 240, 280 + i * 120, 320, false);
				}

				for (i = 0; i < 3; ++i) {
					drawTrack(canvas, 880 + i * 120, 320, 1000 + i * 120, 320, true);
				}

				for (i = 0; i < 2; ++i) {
					drawTrack(canvas, 960 + i * 120, 240, 1080 + i * 120, 240, false);
				}

				for (i = 0; i < 3; ++i) {
					drawTrack(canvas, 880 + i * 120, 320, 960 + i * 120, 240, false);
					drawTrack(canvas, 960 + i * 120, 240, 1000 + i * 120, 320, false);
				}

				// Draws the wheels
				wheelLeft.draw(canvas, -1 / scale - scrollX, 227 / scale);
				wheelRight.draw(canvas, 756 / scale - scrollX, 228 / scale);
			}
			paint.setColor(Color.BLACK);
			titleLogo.draw(canvas, 0.51f * screenWidth, 0.1f * screenHeight);
			if (vehicleMode) {
				vehicleMenuLeft.draw(canvas, 0.54f * screenWidth, 0.3f * screenHeight);
				vehicleMenuRight.draw(canvas, 0.54f * screenWidth, 0.5f * screenHeight);
				if (selectedIndex >= 0) {
					// The cursor steps 20% of the height per entry from 30%, matching the two
					// sub-menu rows.
					selectionCursor.draw(canvas, 0.54f * screenWidth, (30f + selectedIndex * 20f) / 100 * screenHeight);
				}
			} else if (levelSelectMode) {
				levelMenuLeft.draw(canvas, 0.54f * screenWidth, 0.3f * screenHeight);
				levelMenuRight.draw(canvas, 0.54f * screenWidth, 0.5f * screenHeight);
				if (selectedIndex >= 0) {
					selectionCursor.draw(canvas, 0.54f * screenWidth, (30f + selectedIndex * 20f) / 100 * screenHeight);
				}
			} else {
				menuItemA.draw(canvas, 0.54f * screenWidth, 0.18f * screenHeight);
				menuItemB.draw(canvas, 0.54f * screenWidth, 0.31f * screenHeight);
				menuItemC.draw(canvas, 0.54f * screenWidth, 0.44f * screenHeight);
				menuItemD.draw(canvas, 0.54f * screenWidth, 0.57f * screenHeight);
				menuItemE.draw(canvas, 0.54f * screenWidth, 0.7f * screenHeight);
				if (selectedIndex >= 0) {
					// Here it steps 13% per entry from 18%, matching the five main rows.
					selectionCursor.draw(canvas, 0.54f * screenWidth, (18f + selectedIndex * 13f) / 100 * screenHeight);
				}
				// wobble falls by 25 * wobbleSpeed per 700 ms and bounces at ±1.5; e.g. 70 ms at
				// speed 0.2 lowers it by 0.5.
				float wobbleProgress = timeSinceLastFrame / 700.0f;
				wobble -= wobbleProgress * wobbleSpeed * 25.0f;
				if (wobble <= -1.5f) {
					wobbleSpeed = -wobbleSpeed;
					wobble = -1.5f;
				}

				if (wobble > 1.5F) {
					wobbleSpeed = -wobbleSpeed;
					wobble = 1.5f;
				}

				// The left blink shows while wobble is above 0.5 and the right while it is below
				// -0.5, each reaching alpha 220 at the end of the swing; between them both are
				// transparent.
				float alphaLeft = wobble - 0.5f;
				float alphaRight = wobble + 0.5f;
				if (alphaLeft < 0) {
					alphaLeft = 0;
				}

				if (alphaRight > 0) {
					alphaRight = 0;
				}

				blinkLeft.paint.setAlpha((int) (alphaLeft * 220));
				blinkLeft.draw(canvas, (0.54f * screenWidth) + 20 / scale, (0.18f * screenHeight) + 5 / scale);
				blinkRight.paint.setAlpha((int) -(alphaRight * 220));
				blinkRight.draw(canvas, (0.54f * screenWidth) + 193 / scale, (0.18f * screenHeight) + 5 / scale);
			}

			// Updated only on menu frames, so the first menu frame after the tile grid counts all
			// the time spent there.
			lastFrameTime = currentTime;
			if (!vehicleMode && !levelSelectMode) {
				rateButton.draw(canvas, paint);
				getGameButton.draw(canvas, paint);
			}

			paint.setColorFilter(null);
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always takes the size given to the constructor and ignores the parent's measure specs.
		setMeasuredDimension(this.screenWidth, this.screenHeight);
	}
}
