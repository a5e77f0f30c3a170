/*
 * Owns one horizontal LinearLayout, added to the decor view at construction and moved with
 * translations rather than layout. setItems rebuilds its buttons from a menu and routes taps to a
 * listener. setPosition places the toolbar relative to a rect in window coordinates, and dismiss
 * takes it off the decor view.
 */
package com.e1c.mobile;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Toolbar of an ActionModeImpl: a row of buttons, one for each visible menu item, laid over the
 * window's decor view. It is placed above the content rect, or below it when there is no room
 * above, and kept inside the root view.
 */
class ActionModeOverlay
{
	private final App activity;
	private final UIView rootView;
	private final ViewGroup decorView;
	private final LinearLayout toolbar;
	// gap between the toolbar and the content rect
	private final int margin;
	private final int[] location = new int[2];

	ActionModeOverlay(App activity, Window window, UIView rootView)
	{
		this.activity = activity;
		this.rootView = rootView;
		decorView = (ViewGroup) window.getDecorView();
		// Eight dp in pixels, reused below as the corner radius and the elevation.
		margin = Utils.dpToPx(activity, 8);

		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.WHITE);
		background.setCornerRadius(margin);
		toolbar = new LinearLayout(activity);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		toolbar.setBackground(background);
		toolbar.setElevation(margin);
		// Wrap-content params with no gravity put the toolbar at the decor view's top-left, so
		// setPosition's translations are its whole offset.
		decorView.addView(toolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void setItems(Menu menu, final MenuItem.OnMenuItemClickListener listener)
	{
		// Every call starts over, so repeated invalidations never leave stale buttons.
		toolbar.removeAllViews();
		for (int i = 0, n = menu.size(); i < n; i++) {
			final MenuItem item = menu.getItem(i);
			if (!item.isVisible())
				continue;
			Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
			button.setText(item.getTitle());
			button.setEnabled(item.isEnabled());
			// Each listener captures its own final item, so a tap reports the item its button was
			// built from.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					listener.onMenuItemClick(item);
				}
			});
			toolbar.addView(button);
		}
	}

	/**
	 * contentRect is in window coordinates, as is the decor view the toolbar lies in.
	 */
	void setPosition(Rect contentRect)
	{
		rootView.getLocationInWindow(location);
		int left = location[0];
		int top = location[1];
		int right = left + rootView.getWidth();
		int bottom = top + rootView.getHeight();
		// Both stay zero until the toolbar has been laid out; it is then placed as if it had no
		// size.
		int width = toolbar.getWidth();
		int height = toolbar.getHeight();

		// Example: a rect centred at x 400 with top 100, a 200x60 toolbar, margin 24 and the root
		// at top 0 give x = 300 and y = 100 - 24 - 60 = 16, which fits above. With a rect top of
		// 50, y would be -34, so the toolbar goes to the rect's bottom plus 24.
		int x = contentRect.centerX() - width / 2;
		int y = contentRect.top - margin - height;
		if (y < top)
			y = contentRect.bottom + margin;
		// Clamps into the root's bounds. When the toolbar is wider than the root, max is applied
		// last, so the left edge wins.
		x = Math.max(left, Math.min(x, right - width));
		y = Math.max(top, Math.min(y, bottom - height));
		toolbar.setTranslationX(x);
		toolbar.setTranslationY(y);
	}

	void setVisible(boolean visible)
	{
		// INVISIBLE hides the buttons without taking the toolbar off the decor view; dismiss does
		// that.
		toolbar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	void dismiss()
	{
		// Removing a view that is no longer a child does nothing, so a second call is harmless.
		decorView.removeView(toolbar);
	}
}
