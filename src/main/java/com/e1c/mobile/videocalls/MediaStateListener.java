package com.e1c.mobile.videocalls;

/**
 * Events of the remote shared screen: sharing on or off, the screen opened (its first whole frame
 * after a subscribe or a size change), and the screen closed.
 */
interface MediaStateListener
{
	void onRemoteSharingChanged(boolean shared);

	void onScreenOpened(FrameHolder frameHolder);

	void onScreenClosed();
}
