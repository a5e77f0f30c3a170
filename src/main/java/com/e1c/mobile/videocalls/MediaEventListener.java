package com.e1c.mobile.videocalls;

import java.util.List;

/**
 * Observer of connection progress and video resolution changes.
 */
interface MediaEventListener
{
	void onConnecting();

	void onConnected();

	void onResolutionChanged(short width, short height);

	void onCandidatesUpdated(List<RawFrame> candidates, short width, int height);

	boolean isActive();
}
