/*
 * Carries one queued permission request to the UI thread and shows a dialog that cannot be
 * cancelled with its message; Allow requests the permissions through AllowClickListener and Deny
 * refuses them through DenyClickListener. Both listeners read the fields kept here, so request
 * must be the object queued in App.sPermissionListeners for Deny to remove it.
 */
package com.e1c.mobile;

import android.app.AlertDialog;

import java.util.function.Consumer;

final class PermissionRationaleDialog implements Runnable
{
	final String message;
	final String permissions[];
	final int requestCode;
	final long callbackHandle;
	final App.PermissionRequest request;
	final Consumer consumer;

	PermissionRationaleDialog(String message, String permissions[], int requestCode, long callbackHandle, App.PermissionRequest request, Consumer consumer)
	{
		this.message = message;
		this.permissions = permissions;
		this.requestCode = requestCode;
		this.callbackHandle = callbackHandle;
		this.request = request;
		this.consumer = consumer;
	}

	public void run()
	{
		new AlertDialog.Builder(App.sActivity)
				.setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
				.setMessage(message)
				.setPositiveButton(Utils.NativeLoadString("IDS_ALLOW"), new AllowClickListener(this))
				.setNegativeButton(Utils.NativeLoadString("IDS_DENY"), new DenyClickListener(this))
				.setCancelable(false)
				.create().show();
	}
}
