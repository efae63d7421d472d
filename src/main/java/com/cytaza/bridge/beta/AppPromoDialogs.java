/*
 * Android helpers that show promotional dialogs, open store pages and classify the screen.
 * showUnlockFull and showDemoEnded both build a title-less Dialog through showPromoDialog, whose
 * image button opens a store page and then dismisses the dialog. showRatePrompt uses an
 * AlertDialog instead: its positive button saves the rated flag to preferences and then opens the
 * store. openStorePage tries a market: URI first and falls back to an https store page when no
 * activity handles it. The other static methods read Build and DisplayMetrics to match device
 * models and to fit a 1.5:1 viewport.
 */
package com.cytaza.bridge.beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidPreferences;

public final class AppPromoDialogs
{
	public static interface Callback
	{
	}
	
	/**
	 * These are the color-filter values passed to ButtonTint: 0 for the released state, and an
	 * ARGB value with partial alpha while pressed.
	 */
	private static final int BTN_STATE_NORMAL = 0;
	private static final int BTN_STATE_PRESSED = 0x44FFAA00; 
	
    /**
     * Builds a vertical LinearLayout with an optional message on top and, below it, a
     * RelativeLayout that centers the image button. An empty message skips the text view, so only
     * the button is shown. buttonId is decoded as a drawable resource into the button's bitmap.
     */
    private static void showPromoDialog(final Activity activity, CharSequence message, int buttonId)
    {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (message.length() > 0)
        {
	        TextView tv = new TextView(activity);
	        tv.setText(message); 
	        // Half the display width makes long messages wrap instead of widening the dialog.
	        tv.setWidth(activity.getWindowManager().  getDefaultDisplay().getWidth()/2);
	        tv.setPadding(8, 2, 8, 4);
	
	        layout.addView(tv);
        }
        
        RelativeLayout rl = new RelativeLayout(activity);
        LayoutParams lap = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lap.addRule(RelativeLayout.CENTER_VERTICAL);
        lap.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
	    final ImageButton btn = new ImageButton(activity);
	    btn.setLayoutParams(new LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    // Resource 0 removes the button's default background, so only the bitmap is drawn.
	    btn.setBackgroundResource(0);
	    btn.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), buttonId));
	    btn.setOnTouchListener(new ImageButton.OnTouchListener()
	    {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// This runs before the button handles the event, so the event itself tells the
				// press: a touch going down, or moving while still pressed, gets the translucent
				// orange filter and any other event gets 0, which clears the tint.
				int action = event.getAction();
				int color = (action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE && v.isPressed()) ? BTN_STATE_PRESSED : BTN_STATE_NORMAL;
				// The tint is applied only on SDK 8 and later; older versions get no pressed
				// feedback.
				if (Build.VERSION.SDK_INT >= 8)
					ButtonTint.setButtonTint(btn, color);
				// Returning false leaves the touch unconsumed, so the button still handles it and
				// can fire the click listener.
				return false;
			}
	    });
	    
	       
	    btn.setOnClickListener(new ImageButton.OnClickListener()
	    {		    	
			@Override
			public void onClick(View v)
			{
				// openStorePage swallows a missing-activity failure, so the dialog is dismissed
				// whether or not a store page opened.
				openStorePage(activity, "com.cytaza.bridgearchitect");					
				dialog.dismiss();
			}
	    });
	      
	    rl.addView(btn, lap);
	        
	    layout.addView(rl);
	    
	    dialog.setContentView(layout);
	
        dialog.show();
    }
    
    /**
     * Returns true only when manufacturer and brand both equal the lower-cased literal, the
     * release string starts with "4.", and the upper-cased model exactly equals a listed entry.
     * For example, a listed model on release "5.0" returns false.
     */
    public static boolean isAffectedSamsungDevice()
    {
		final String[] affected = {
				"GT-N7100",
				"GT-N7102",
    			"GT-N7105",
    			"GT-N7105T",
    			"SC-02E",
    			"SCH-N719",
    			"SCH-R950",
    			"SGH-I317M",
    			"SGH-T889",
    			"SGH-T889V",
    	    	"SHV-E250K",
    	    	"SHV-E250L",
    	    	"SHV-E250S",
    	    	"GT-I9220",
    	    	"GT-I9228",
    			"GT-N7000",
    			"GT-N7000B",
    			"GT-N7005",
    	    	"SC-05D",
    	    	"SCH-I889",
    	    	"SGH-I717D",
    	    	"SGH-I717M",
    	    	"SGH-I717R",
    	    	"SGH-T879",
    	    	"SHV-E160K",
    	    	"SHV-E160L",
    	    	"SHV-E160S",
    	    	"GT-N8000",
    	    	"GT-N8005",
    	    	"GT-N8020",
    	    	"SHV-E230K",
    	    	"SHV-E230L",
    	    	"SHV-E230S",
    			"SHW-M480K",
    			"SHW-M480S",
    			"GT-N8010",
    	    	"GT-N8013",
    			"SHW-M480W",
    			};
		
		if (Build.MANUFACTURER.toLowerCase().equals("samsung") &&
			Build.BRAND.toLowerCase().equals("samsung") &&
			Build.VERSION.RELEASE.startsWith("4."))
		{
			for (int i = 0; i < affected.length; i++)
			{
				if (Build.MODEL.toUpperCase().equals(affected[i]))
					return true;
			}
			return false;
		}
		else
			return false;
    	
    }
    
    /**
     * The same intent is reused: if no activity accepts the market: URI, its data is swapped for
     * the https URL. If that also fails, the method returns with nothing opened.
     */
    public static final void openStorePage(final Activity activity, final String packageName)
    {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        if (!tryStartActivity(activity, intent))
        {
            intent.setData (Uri.parse (
                "https://play.google.com/store/apps/details?id=" + packageName));
            tryStartActivity(activity, intent);
        }		
    }
    
    /**
     * Only ActivityNotFoundException counts as failure; any other exception from startActivity
     * reaches the caller.
     */
    private static boolean tryStartActivity(Activity activity, Intent intent)
    {
        try
        {
            activity.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e) 
        {
        	return false;
        }        
    }
    
    
    /**
     * The first test needs both dimensions under 600 pixels. A 480x800 screen fails it, because
     * the height is 800, and then counts as a phone only if it is one of the three listed models
     * of the matching manufacturer and brand.
     */
    public static boolean isPhoneLayout(DisplayMetrics dm)
    {
    	if (dm.widthPixels < 600 && dm.heightPixels < 600)
    		return true;
    	else
    	if (Build.MANUFACTURER.toLowerCase().equals("samsung") &&
    	    Build.BRAND.toLowerCase().equals("samsung"))
    	{
    		return (Build.MODEL.toUpperCase().equals("GT-I5800") ||
    		        Build.MODEL.toUpperCase().equals("GT-I5801") ||
    		        Build.MODEL.toUpperCase().equals("GT-I5803"));
    	}
    	else
    		return false;    	    
    }
    
    public static void showUnlockFull(Activity activity)
    {
        
		showPromoDialog(activity, activity.getResources().getText(R.string.UnlockFull),
				R.drawable.getgame);
    }
    
    /**
     * Returns {width, height, xOffset, yOffset} for the largest 1.5:1 rectangle centered on the
     * screen, taking the long side as width in either orientation. For 1280x800 the aspect is 1.6,
     * so x = 800*1.5 = 1200 and the result is {1200, 800, 40, 0}. For 1024x768 the aspect is
     * 1.333, so y = (int)(1024/1.5) = 682 and the result is {1024, 682, 0, 43}.
     */
    public final static int[] computeAspectViewport(DisplayMetrics dm)
    {
        int[] r = new int[4];
        int x = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        int y = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
        // Until the offsets below overwrite them, r[2] and r[3] hold the full screen size.
        r[2] = x;
        r[3] = y;
        float aspect = ((float)x)/((float)y);
        if (aspect < 1.5f) y = (int)(x/1.5f);
        if (aspect > 1.5f) x = (int)(y*1.5f);
        r[0] = x;
        r[1] = y;
        // Each offset is half of the space trimmed away, or 0 when that side was not trimmed.
        if (r[0] < r[2]) r[2] = (r[2]-r[0])/2; else r[2] = 0;
        if (r[1] < r[3]) r[3] = (r[3]-r[1])/2; else r[3] = 0;
        return r;
    }
    
    public static void showDemoEnded(Activity activity)
    {
		showPromoDialog(activity, activity.getResources().getText(R.string.DEMOEnded),
				R.drawable.play60);
    }

    
	/**
	 * Both buttons share one listener, which dismisses the dialog first; only the positive button
	 * changes anything. The flag is written to the "BridgePrefs" shared preferences, the same file
	 * dataProvider reads.
	 */
	public static void showRatePrompt(final Activity activity)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:

						// The flag is set before saveTo, so the saved preferences include it.
						com.cytaza.bridge.b.Settings.rated = true;
						com.cytaza.bridge.b.Settings.saveTo(
						    new AndroidPreferences(activity.getSharedPreferences("BridgePrefs", Context.MODE_PRIVATE)));
						AppPromoDialogs.openStorePage(activity, "com.cytaza.bridge.beta");
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:

						break;
				}				
			}			
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getText(R.string.Rate)).setPositiveButton(
				activity.getResources().getText(R.string.RateYes), listener).setNegativeButton(
				activity.getResources().getText(R.string.RateNo), listener).show();
	}
}
