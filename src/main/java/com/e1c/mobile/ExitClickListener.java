/*
 * Closes the activity when the only button of the native-library error dialog is pressed.
 */
package com.e1c.mobile;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener
{
	final ShowLibraryErrorDialog dialog;

	ExitClickListener(ShowLibraryErrorDialog dialog)
	{
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialogInterface, int which)
	{
		dialog.app.finish();
	}
}
