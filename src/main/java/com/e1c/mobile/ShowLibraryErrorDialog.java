/*
 * Shows an error dialog about native libraries that could not be loaded, whose one button finishes
 * the activity.
 */
package com.e1c.mobile;

import android.app.AlertDialog;

class ShowLibraryErrorDialog implements Runnable
{
	final App app;

	ShowLibraryErrorDialog(App app)
	{
		this.app = app;
	}

	public void run()
	{
		new AlertDialog.Builder(app)
				.setTitle(R.string.error)
				.setMessage(R.string.err_libs)
				.setNegativeButton(R.string.exit, new ExitClickListener(this))
				.create().show();
	}
}
