/*
 * Bridges a ZXing capture screen and native code: showScanner stores the native callback handle
 * and opens the scanner, and the receiver passes each scanned barcode and the close event back
 * with that handle.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import com.google.zxing.client.android.CaptureActivity;

public class BarcodeScannerImpl extends BroadcastReceiver {
    
	private static long callbackHandle = 0;

	@Keep
	public static void showScanner(long handle, String title,int scannerType) {
		callbackHandle = handle;
		CaptureActivity.showScanner(App.sActivity, title,scannerType);
	}

	@Keep
	public static void closeScanner() {
		CaptureActivity.closeScanner();
	}
	
	@Keep
	public static void showResultMessage(boolean result,String errorMessage) {
		CaptureActivity.showResultMessage(result,errorMessage);
	}

	public void onReceive(Context context, Intent intent) 
	{	  
		// Broadcasts are ignored while no handle is stored, that is while the handle is zero.
		if (intent.getAction().equals("com.zxing.scanner.BARCODE_RECEIVED") && (callbackHandle != 0))
		{
			String barcode = intent.getStringExtra("BARCODE_RECEIVED");
			NativeOnBarcodeReceive(callbackHandle,barcode);
		}
		else if (intent.getAction().equals("com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION") && (callbackHandle != 0)) 
		{
			NativeOnCloseScanner(callbackHandle);
			// Clearing the handle after close turns later broadcasts into no-ops until showScanner
			// is called again.
			callbackHandle = 0;
		}
	}

	static native void NativeOnBarcodeReceive(long dataHandle,String barcode);
	static native void NativeOnCloseScanner(long dataHandle);
}
