/*
 * Stacks a BackgroundView frame under a wrapped content view, both filling this layout, and calls
 * the wrapped view's onRotated when the session orientation changes. The sensor listener is
 * enabled in the constructor. It polls the session on every sensor event until
 * disableOrientationListener stops it.
 */
package com.chartboost.sdk.View;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;

import com.chartboost.sdk.SdkSession;
import com.chartboost.sdk.internal.display.rotation.Orientation;

public final class OrientationOverlay extends RelativeLayout
{
	public interface RotationListener {
		public void onRotated();
	}
	
	protected OrientationEventListener orientationListener;	
	
	private Orientation lastOrientation = null;
	private View wrappedView;
	private BackgroundView frame;
	
	public OrientationOverlay(Context context, RotationListener wrappedView)
	{
		super(context);
		
		// The listener must also be a View, since it is added as a child.
		this.wrappedView = (View)wrappedView;
		
		frame = new BackgroundView(context);
		addView(frame, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));		
		addView(this.wrappedView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		lastOrientation = SdkSession.getInstance().getOrientation();
		
		orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL)
		{
			@Override
            public final void onOrientationChanged(int rotation)
            {
				Orientation current = SdkSession.getInstance().getOrientation();
                // Only a change from the last seen value triggers a relayout, so sensor noise
                // within one orientation does nothing.
                if(lastOrientation != current) 
                {
                	lastOrientation = current;
	                ((RotationListener)OrientationOverlay.this.wrappedView).onRotated();
	                OrientationOverlay.this.invalidate();
                }
            }
		};
		orientationListener.enable();
	}	
	
	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		// Touches that reach the overlay itself are consumed, so they don't pass to views behind
		// it.
		return true;
	}
	public final void disableOrientationListener()
	{
		if (orientationListener != null) {
			orientationListener.disable();
		}
		// Clearing the reference makes repeated calls harmless.
		orientationListener = null;
	}
	
	public final BackgroundView getFrame()
	{
		return frame;
	}
	
	public final View getWrappedView()
	{
		return wrappedView;
	}

}
