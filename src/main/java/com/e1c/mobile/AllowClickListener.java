/*
 * Handles the Allow button of a permission rationale dialog by asking the system for that dialog's
 * permissions under its request code, whose answer reaches App.onRequestPermissionsResult.
 */
package com.e1c.mobile;

import android.content.DialogInterface;

class AllowClickListener implements DialogInterface.OnClickListener
{
	final PermissionRationaleDialog dialog;

	AllowClickListener(PermissionRationaleDialog dialog)
	{
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialogInterface, int which)
	{
		App.sActivity.requestPermissions(dialog.permissions, dialog.requestCode);
	}
}
