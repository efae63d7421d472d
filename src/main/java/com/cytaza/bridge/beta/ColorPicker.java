package com.cytaza.bridge.beta;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The custom colour screen of Options: a palette whose left half picks the background colour and
 * whose right half picks the drawing colour (hue across, brightness down), above a leave button
 * (id 10000) and a keep button (id 10001) that report to the activity's click listener. The
 * activity feeds the palette its touches, shifted by offsetX and offsetY.
 */
final class ColorPicker {
    /**
     * The palette is laid out at exactly this size, and colorAt and pick use the same units.
     * Touches must already be shifted into palette coordinates.
     */
    static final int PALETTE_WIDTH = 480;
    static final int PALETTE_HEIGHT = 240;

    final View contentView;
    final Palette palette;
    int offsetX;
    int offsetY;

    ColorPicker(Activity activity, int backColor, int drawColor) {
        palette = new Palette(activity, backColor, drawColor);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(palette, new LinearLayout.LayoutParams(PALETTE_WIDTH, PALETTE_HEIGHT));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(createButton(activity, 10000, android.R.string.cancel));
        buttons.addView(createButton(activity, 10001, android.R.string.ok));
        layout.addView(buttons);
        contentView = layout;
    }

    private static Button createButton(Activity activity, int id, int text) {
        Button button = new Button(activity);
        button.setId(id);
        button.setText(text);
        // The activity must implement View.OnClickListener, or this cast throws while the picker
        // is being built.
        button.setOnClickListener((View.OnClickListener) activity);
        return button;
    }

    final class Palette extends View {
        int backColor;
        int drawColor;
        final Paint paint = new Paint();

        Palette(Context context, int backColor, int drawColor) {
            super(context);
            this.backColor = backColor;
            this.drawColor = drawColor;
        }

        /** The colour shown at (x, y), in palette coordinates. */
        private int colorAt(int x, int y) {
            int half = PALETTE_WIDTH / 2;
            // Both halves repeat the same hue sweep, because x modulo half restarts at the middle.
            // For example, x 60 and x 300 both give hue 90.
            float hue = 360.0f * (x % half) / half;
            // Brightness falls from 1 on the top row to 1/240 on the bottom row. For example, y
            // 120 gives 0.5.
            float value = 1.0f - (float) y / PALETTE_HEIGHT;
            return Color.HSVToColor(new float[] { hue, 1.0f, value });
        }

        private void pick(int x, int y) {
            // Touches outside the palette are ignored, so a drag that leaves it keeps the last
            // colours picked.
            if (x < 0 || y < 0 || x >= PALETTE_WIDTH || y >= PALETTE_HEIGHT)
                return;
            if (x < PALETTE_WIDTH / 2)
                backColor = colorAt(x, y);
            else
                drawColor = colorAt(x, y);
            // Redraws so the preview square shows the new pair.
            invalidate();
        }

        final void touchDown(int x, int y) {
            pick(x, y);
        }

        final void touchMove(int x, int y) {
            pick(x, y);
        }

        final void touchUp(int x, int y) {
            pick(x, y);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The palette's window position is stored for the activity's touch shift. It is
            // updated on every layout pass, so a moved palette keeps touches aligned.
            int[] location = new int[2];
            getLocationInWindow(location);
            offsetX = location[0];
            offsetY = location[1];
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The palette is drawn in 8x8 blocks, each sampled at its top-left corner. 60 by 30
            // blocks cover the 480x240 area.
            for (int x = 0; x < PALETTE_WIDTH; x += 8) {
                for (int y = 0; y < PALETTE_HEIGHT; y += 8) {
                    paint.setColor(colorAt(x, y));
                    canvas.drawRect(x, y, x + 8, y + 8, paint);
                }
            }
            // the chosen pair: the drawing colour on the background colour
            paint.setColor(backColor);
            // An 80x80 square of the background colour is centred on the palette, with a 40x40
            // drawing-colour square inside it.
            canvas.drawRect(PALETTE_WIDTH / 2 - 40, PALETTE_HEIGHT / 2 - 40, PALETTE_WIDTH / 2 + 40, PALETTE_HEIGHT / 2 + 40, paint);
            paint.setColor(drawColor);
            canvas.drawRect(PALETTE_WIDTH / 2 - 20, PALETTE_HEIGHT / 2 - 20, PALETTE_WIDTH / 2 + 20, PALETTE_HEIGHT / 2 + 20, paint);
        }
    }
}
