/*
 * Handles the Deny button of a permission rationale dialog: forgets the saved keys for its
 * permissions, reports refusal to native code, drops the queued request and passes false to the
 * consumer when one was given.
 */
package com.e1c.mobile;

import android.content.DialogInterface;

import java.util.function.Consumer;

class DenyClickListener implements DialogInterface.OnClickListener
{
	final PermissionRationaleDialog dialog;

	DenyClickListener(PermissionRationaleDialog dialog)
	{
		this.dialog = dialog;
	}

	public void onClick(DialogInterface dialogInterface, int which)
	{
		Utils.removePreferenceKeys(dialog.permissions);
		App.NativeOnPermission(dialog.callbackHandle, false);
		App.sPermissionListeners.remove(dialog.request);
		Consumer<Boolean> consumer = dialog.consumer;
		if (consumer != null)
			consumer.accept(false);
	}
}
