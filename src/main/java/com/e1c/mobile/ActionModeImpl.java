/*
 * Implements ActionMode on a PopupMenu's Menu and leaves the display to a separate overlay. App
 * supplies the callback and the target view, and supplies the overlay through setOverlay. The
 * callback fills the menu in onPrepareActionMode and gives the anchor rect in onGetContentRect.
 * This class converts that rect to window coordinates and passes the menu and item taps between
 * the callback and the overlay. setOverlay must come before invalidate, updatePosition or a focus
 * change, since each of them uses the overlay directly.
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Floating action mode started by App.startViewActionMode. Its menu is shown by an
 * ActionModeOverlay as a toolbar next to the rect the callback gives for the target view.
 * invalidate runs onPrepareActionMode and shows the visible items, a tap on an item goes to
 * onActionItemClicked, and finish calls onDestroyActionMode once.
 */
class ActionModeImpl extends ActionMode implements MenuItem.OnMenuItemClickListener
{
	private final App app;
	private final App.IActionModeCallback2 callback;
	private final View view;
	private final Menu menu;
	/**
	 * Supplied after construction; it stays null until setOverlay runs.
	 */
	private ActionModeOverlay overlay;
	private CharSequence title;
	private CharSequence subtitle;
	private View customView;
	private boolean finished;

	/**
	 * Both buffers are reused on every updatePosition, so repositioning allocates nothing.
	 */
	private final Rect contentRect = new Rect();
	private final int[] location = new int[2];

	ActionModeImpl(App app, App.IActionModeCallback2 callback, View view)
	{
		this.app = app;
		this.callback = callback;
		this.view = view;
		// A PopupMenu supplies a real Menu. The popup itself is never shown.
		menu = new PopupMenu(app, view).getMenu();
	}

	void setOverlay(ActionModeOverlay overlay)
	{
		this.overlay = overlay;
	}

	/**
	 * Moves the toolbar next to the content rect, given in view coordinates and converted here to
	 * window coordinates.
	 */
	void updatePosition()
	{
		callback.onGetContentRect(this, view, contentRect);
		view.getLocationInWindow(location);
		// For example, a rect at 10,20 in a view placed at 100,300 in the window becomes 110,320.
		contentRect.offset(location[0], location[1]);
		overlay.setPosition(contentRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		overlay.setVisible(hasWindowFocus);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		return callback.onActionItemClicked(this, item);
	}

	@Override
	public void invalidate()
	{
		callback.onPrepareActionMode(this, menu);
		overlay.setItems(menu, this);
	}

	@Override
	public void finish()
	{
		// Guards against a second finish, so onDestroyActionMode reaches the callback at most
		// once; nothing resets the flag.
		if (finished)
			return;
		finished = true;
		callback.onDestroyActionMode(this);
	}

	@Override
	public Menu getMenu()
	{
		return menu;
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		// Each call returns a fresh inflater bound to the activity.
		return new MenuInflater(app);
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// Title, subtitle and custom view are only stored and returned; the overlay never shows
		// them.
		this.title = title;
	}

	@Override
	public void setTitle(int resId)
	{
		title = app.getString(resId);
	}

	@Override
	public CharSequence getTitle()
	{
		return title;
	}

	@Override
	public void setSubtitle(CharSequence subtitle)
	{
		this.subtitle = subtitle;
	}

	@Override
	public void setSubtitle(int resId)
	{
		subtitle = app.getString(resId);
	}

	@Override
	public CharSequence getSubtitle()
	{
		return subtitle;
	}

	@Override
	public void setCustomView(View view)
	{
		customView = view;
	}

	@Override
	public View getCustomView()
	{
		return customView;
	}
}
