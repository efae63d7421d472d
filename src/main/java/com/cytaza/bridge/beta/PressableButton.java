/*
 * A bitmap drawn at its natural size at a fixed position, which tracks whether a touch is over it.
 * press and drag set the pressed flag from a hit test, release clears it and reports whether the
 * touch ended inside, and draw tints the bitmap while it is pressed.
 */
package com.cytaza.bridge.beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

/** A basic button that can be pressed and rendered
 */
final class PressableButton {

    boolean pressed;
    Bitmap bitmap;

    Rect srcRect;
    Rect dstRect;
    
    PorterDuffColorFilter pressedFilter;
    
    PressableButton(Bitmap bitmap, float x, float y) {
        this.bitmap 	= bitmap;
        pressedFilter = new PorterDuffColorFilter(0xffaaccff, PorterDuff.Mode.MULTIPLY);
        srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        dstRect	= new Rect((int) x, (int) y, (int) x + bitmap.getWidth(), (int) y + bitmap.getHeight());
    }

    private boolean contains(int x, int y) {
        return dstRect.contains(x, y);
    }
    
    public final void press(int x, int y) {
        if (contains(x, y))
            pressed = true;
        else
            pressed = false;
    }
    
    public final void drag(int x, int y) {
        if (contains(x, y))
            pressed = true;
        else
            pressed = false;
    }
    
    /**
     * Pressed is cleared before the hit test, so a release outside the button ends the press and
     * returns false.
     */
    public final boolean release(int x, int y) {
        pressed = false;
        return contains(x, y);
    }
    
    final void draw(Canvas canvas, Paint paint) {
        // The caller supplies the paint, so the filter is set or cleared on every draw to keep a
        // tint from carrying into later draws with the same paint.
        paint.setColor(0xffffffff);
        
        if (pressed)
            paint.setColorFilter(pressedFilter);
        else
            paint.setColorFilter(null);
            
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }
    
}
