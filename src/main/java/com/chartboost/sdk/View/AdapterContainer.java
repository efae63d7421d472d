/*
 * Lays out every item of a BaseAdapter in a LinearLayout inside a ScrollView or
 * HorizontalScrollView, and rebuilds the children whenever the adapter reports a data change.
 * Views are pooled per view type: viewTypes records the type of each current child by position,
 * viewsByType holds the views in use, and recycledViews holds views handed back as convertView.
 * setAdapter sizes both pools from getViewTypeCount and registers the observer, so items appear
 * only after it is called. setOrientation moves the same content between two cached scroll views.
 */
package com.chartboost.sdk.View;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/*
 * Adapter container, for horizontal-only and vertical-only scrolling
 * collections.
 */
public final class AdapterContainer
{
	private BaseAdapter adapter;
	private DataSetObserver dataObserver;
	private LinearLayout content;
	private ViewGroup container;
	
	private int orientation;
	private List<List<View>> recycledViews;
	private List<List<View>> viewsByType;
	private List<Integer> viewTypes;
			
	private HorizontalScrollView horizontalScroll;
	private ScrollView verticalScroll;
	
	private HorizontalScrollView createHorizontalScroll(Context context)
	{
		if (horizontalScroll == null)
		{
			horizontalScroll = new HorizontalScrollView(context);
			// Fill viewport stretches the content to the scroll view's size when the items are
			// shorter than it.
			horizontalScroll.setFillViewport(true);
		}
		return horizontalScroll;
	}
	
	private ScrollView createVerticalScroll(Context context)
	{
		if (verticalScroll == null)
		{
			verticalScroll = new ScrollView(context);
			verticalScroll.setFillViewport(true);
		}
		return verticalScroll;
	}
		
	public AdapterContainer(Context context, int orientation)
	{
		dataObserver = new DataSetObserver()
		{
			@Override
			public final void onChanged()
			{
				LinearLayout.LayoutParams params;
				
				// Pull out old views
				for (int index = 0; index < content.getChildCount(); ++index) {
					// viewTypes runs parallel to the children, so it must be read here, before it
					// is cleared below.
					List<View> activeViews = viewsByType.get(viewTypes.get(index));
					List<View> recyclable = recycledViews.get(viewTypes.get(index));
					View view = content.getChildAt(index);
					activeViews.remove(view);
					recyclable.add(view);
				}
				
				// Each old child now sits in its type's recycled list.
				viewTypes.clear();
				content.removeAllViews();
				
				// Add new views
				int count = adapter.getCount();
				for (int index = 0; index < count; ++index) {
					int type = adapter.getItemViewType(index);
					
					List<View> activeViews = viewsByType.get(type);
					List<View> recyclable = recycledViews.get(type);
					
					viewTypes.add(type);
					
					View reuse = null;
					// Views are reused first-in per type. Example: old children of types [0, 0]
					// and new types [0, 1, 0] give items 0 and 2 the two recycled type-0 views,
					// and item 1 a null convertView.
					if (!recyclable.isEmpty()) {
						reuse = recyclable.get(0);
						recyclable.remove(0);
					}
					
					// The adapter may return the offered view or a new one; whichever it returns
					// is tracked as active.
					View view = adapter.getView(index, reuse, content);					
					activeViews.add(view);
					
					// Horizontal items size to their own width and fill the height; vertical items
					// fill the width and size to their own height.
					if (AdapterContainer.this.orientation == LinearLayout.HORIZONTAL) {
						params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
					} else {
						params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					
					// Every item except the last gets a 1-pixel bottom margin; with 3 items,
					// indexes 0 and 1 get it.
					if (index < count - 1)
					    params.setMargins(0, 0, 0, 1); // Left, top, right, bottom
					
					content.addView(view, params);
				}
				content.requestLayout();
			}
		};
		
		content = new LinearLayout(context);
		this.orientation = orientation;
		content.setOrientation(orientation);
		
		if (orientation == LinearLayout.HORIZONTAL) {
			container = createHorizontalScroll(context);
		} else {
			container = createVerticalScroll(context);
		}
		container.addView(content);
		
		recycledViews = new ArrayList<List<View>>();
		viewsByType = new ArrayList<List<View>>();
		viewTypes = new ArrayList<Integer>();
		
		content.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				try {
					// Any failure, such as a context that is not an Activity, is swallowed so that
					// touches are never blocked.
					Activity activity = (Activity)(content.getContext());
					View focus = activity.getCurrentFocus();
					
					if (focus != null) {
						InputMethodManager inputManager = 
								(InputMethodManager)content.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
						
						inputManager.hideSoftInputFromWindow(focus.getApplicationWindowToken(), 0);
					}
				} catch (Exception ex) {}
				
				// Returning false leaves the touch for the child views; the listener only hides
				// the soft keyboard.
				return false;
			}
		});
	}
	
	public final ViewGroup getContainer()
	{
		return container;
	}
	
	public final void setOrientation(int newOrientation)
	{
		if (newOrientation == orientation)
			return;
		
		orientation = newOrientation;
				
		content.setOrientation(orientation);
		
		// Scroll views are created once and cached, so switching back reuses the earlier one.
		container.removeView(content);
		if (orientation == LinearLayout.HORIZONTAL) {
			container = createHorizontalScroll(content.getContext());
		} else {
			container = createVerticalScroll(content.getContext());
		}
		container.addView(content);
	}
	
	public final void setAdapter(BaseAdapter newAdapter)
	{
		// The old adapter stops notifying before the new one is registered, so only one adapter
		// drives the observer.
		if (adapter != null)
			adapter.unregisterDataSetObserver(dataObserver);
		
		adapter = newAdapter;
		adapter.registerDataSetObserver(dataObserver);
		
		content.removeAllViews();
		
		// The pools are rebuilt with one list per view type index, so views from the previous
		// adapter are never offered to the new one.
		recycledViews.clear();
		viewsByType.clear();
		
		for (int i = 0; i < adapter.getViewTypeCount(); ++i) {
			recycledViews.add(new ArrayList<View>());
			viewsByType.add(new ArrayList<View>());
		}
		
		viewTypes.clear();
		
		// Triggers the observer, which fills the content with the new adapter's items.
		adapter.notifyDataSetChanged();
	}
	
	public final LinearLayout getContent()
	{
		return content;
	}
	
	public final void scrollToEnd()
	{
		// The current container decides the direction: the bottom for vertical, the right edge for
		// horizontal.
		if ((container == verticalScroll) && (verticalScroll != null))
		{
			verticalScroll.fullScroll(ScrollView.FOCUS_DOWN);
		}
		else if ((container == horizontalScroll) && (horizontalScroll != null))
		{
			horizontalScroll.fullScroll(ScrollView.FOCUS_RIGHT);
		}
	}
}
