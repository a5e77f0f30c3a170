package com.e1c.mobile.videocalls;

/**
 * Local media events: mute changes, stream changes and readiness.
 */
interface MediaStateListener
{
	void onMuteChanged(boolean isMuted);

	void onStreamChanged(FrameHolder frameHolder);

	void onMediaReady();
}
