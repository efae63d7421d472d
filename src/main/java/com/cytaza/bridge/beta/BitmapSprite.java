/*
 * Holds one region of a bitmap with its paint and draws that region at its natural size wherever
 * it is asked to. The destination rectangle is a single object that draw resets on every call.
 */
package com.cytaza.bridge.beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

final class BitmapSprite {
    Bitmap bitmap;
    Rect srcRect;
    Rect dstRect;
    
    Paint paint;
    
    public BitmapSprite(
            Bitmap image,
            float l, float t, float r, float b,
            Paint paint
            ) {
        bitmap = image;
        srcRect = new Rect((int)l, (int) t, (int) r, (int) b);
        this.paint = paint;
        dstRect = new Rect();
    }
    
    final void draw(Canvas c, float x, float y) {

        dstRect.top = (int) y;
        dstRect.left = (int) x;
        // Width and height come from the source rectangle, so the region is copied at 1:1 size; a
        // source from 10 to 42 drawn at x = 100 gives left 100 and right 132.
        dstRect.right = (int) x + (srcRect.right - srcRect.left);
        dstRect.bottom = (int) y + (srcRect.bottom - srcRect.top);
        
        c.drawBitmap(bitmap, srcRect, dstRect, paint);
    }
}
