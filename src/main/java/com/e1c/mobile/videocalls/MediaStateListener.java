package com.e1c.mobile.videocalls;

/**
 * Events of the remote shared screen: sharing on or off, a new frame, and the screen closed.
 */
interface MediaStateListener
{
	void onRemoteSharingChanged(boolean shared);

	void onStreamChanged(FrameHolder frameHolder);

	void onScreenClosed();
}
