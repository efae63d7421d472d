/*
 * Sets the given color as the image button's color filter for press tinting.
 */
package com.cytaza.bridge.beta;

import android.widget.ImageButton;

public class ButtonTint
{
    public static void setButtonTint(ImageButton gb, int color)
    {
    	gb.setColorFilter(color);
    }    
}
