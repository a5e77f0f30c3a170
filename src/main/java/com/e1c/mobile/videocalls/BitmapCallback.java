package com.e1c.mobile.videocalls;

import android.graphics.Bitmap;

/**
 * Receives a captured bitmap.
 */
public interface BitmapCallback
{
	void onBitmapReady(Bitmap bitmap);
}
