package com.e1c.mobile.videocalls;

import java.util.List;

/**
 * Observer of screen capture start and stop, resolution changes and changed tiles.
 */
interface MediaEventListener
{
	void onCaptureStarted();

	void onCaptureStopped();

	void onResolutionChanged(short width, short height);

	void onTilesUpdated(List<RawFrame> tiles, short sequence, int timestamp);

	boolean isActive();
}
