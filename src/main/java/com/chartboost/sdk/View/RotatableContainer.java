/*
 * Draws its single child turned by the session orientation's angle and maps touches back into the
 * child's frame. The default constructor wraps an empty RelativeLayout that addViewToContainer
 * fills, and the other constructor wraps a given view. When sideways, onMeasure and onSizeChanged
 * give that child swapped dimensions. dispatchDraw rotates around the center and stores the
 * drawing matrix, and dispatchTouchEvent uses that matrix's inverse.
 */
package com.chartboost.sdk.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.chartboost.sdk.SdkSession;
import com.chartboost.sdk.internal.display.rotation.Orientation;

@SuppressWarnings("deprecation")
public final class RotatableContainer extends AbsoluteLayout
{
	private RelativeLayout defaultLayer;
	private View rotatedView;

	private Matrix forwardMatrix = new Matrix();
	private Matrix inverseMatrix = new Matrix();
	private float[] touchPoints = new float[2];

	public RotatableContainer(Context context)
	{
		super(context);
		defaultLayer = new RelativeLayout(context);
		addView(defaultLayer, new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0));
		rotatedView = defaultLayer;
	}

	public RotatableContainer(Context context, View wrappedView)
	{
		super(context);
		
		addView(wrappedView, new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0));
		rotatedView = wrappedView;
	}

	public final View getRotatedView()
	{
		return rotatedView;
	}

	public final void addViewToContainer(View view)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, 
			LayoutParams.WRAP_CONTENT
		);

		// The second constructor leaves defaultLayer null, so only a container built with the
		// default layer accepts added views.
		if (defaultLayer == null)
			throw new IllegalStateException("cannot call addViewToContainer() on CBRotatableContainer that was set up with a default view");

		defaultLayer.addView(view, params);
	}
	
	@Override
	protected final void dispatchDraw(Canvas canvas)
	{
		Orientation orientation = SdkSession.getInstance().getOrientation();
		int angle = orientation.getAngle();

		if (orientation == Orientation.ANGLE_0)
		{
			super.dispatchDraw(canvas);
			return;
		}

		canvas.save();
		// REPLACE resets the clip to this view's bounds before it is narrowed further.
		canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
		
		try
		{
			// attempt to detect scroll pane parents
			// if attempt fails just use the immediate parent and continue
			// (rectangle clip this superview instead)
			ViewGroup superview = (ViewGroup) getParent();
			
			try
			{
				ViewGroup prospectiveSuperview = (ViewGroup) superview.getParent();

				// Inside a scroll view, the clip uses the scroll view's visible area rather than
				// the immediate parent's.
				if ((prospectiveSuperview instanceof ScrollView) || (prospectiveSuperview instanceof HorizontalScrollView))
					superview = prospectiveSuperview;
			}
			catch (Exception cbinner) { }

			// Converts the parent's visible area into this view's coordinates. Example: top 100
			// and parent scrollY 300 give superTop -200, so the clip starts 200 pixels down this
			// view.
			int superLeft = getLeft() - superview.getScrollX();
			int superTop = getTop() - superview.getScrollY();
			int superRight = superview.getWidth();
			int superBottom = superview.getHeight();

			canvas.clipRect(0 - superLeft, 0 - superTop, superRight - superLeft, superBottom - superTop, Region.Op.INTERSECT);
		}
		catch (Exception ignore)
		{
		}

		// Rotates about the center, then shifts back by half the child's size, which is swapped
		// when sideways. Example: an 800x480 container turned 90 degrees is translated by (400,
		// 240), rotated, then translated by (-240, -400). This puts the 480x800 child's center on
		// the container's center.
		canvas.translate(getWidth() / 2.0f, getHeight() / 2.0f);
		canvas.rotate(angle);
		if (orientation.isSideways())
		{
			canvas.translate(-getHeight() / 2.0f, -getWidth() / 2.0f);
		}
		else
		{
			canvas.translate(-getWidth() / 2.0f, -getHeight() / 2.0f);
		}
		
		// Touch mapping uses the matrix from the most recent rotated draw; before any such draw
		// the inverse stays the identity.
		forwardMatrix = canvas.getMatrix();
		forwardMatrix.invert(inverseMatrix);
				
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event)
	{
		Orientation orientation = SdkSession.getInstance().getOrientation();

		if (orientation == Orientation.ANGLE_0)
			return super.dispatchTouchEvent(event);
		
		// Raw screen coordinates pass through the inverse of the full canvas matrix and are
		// written back into the event before normal dispatch.
		touchPoints[0] = event.getRawX();
		touchPoints[1] = event.getRawY();
				
		inverseMatrix.mapPoints(touchPoints);
		event.setLocation(touchPoints[0], touchPoints[1]);
		
		return super.dispatchTouchEvent(event);
	}
	
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (SdkSession.getInstance().getOrientation().isSideways())
		{
			// swap reported dimensions to allow the display to be rotated
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			// Children measure against swapped specs, while swapping back reports a size that fits
			// the parent's original specs.
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		Orientation orientation = SdkSession.getInstance().getOrientation();
		ViewGroup.LayoutParams params = rotatedView.getLayoutParams();
		
		// Example: sideways with w 800 and h 480 gives the child 480 wide and 800 tall, measured
		// exactly and laid out at the origin. The rotation in dispatchDraw then turns it to fit.
		params.width = orientation.isSideways() ? h : w;
		params.height = orientation.isSideways() ? w : h;
		
		rotatedView.setLayoutParams(params);
		rotatedView.measure(
			MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY), 
			MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));		
		rotatedView.layout(0, 0, params.width, params.height);
	}
}
