package com.e1c.mobile.videocalls;

import org.webrtc.DataChannel;

/**
 * Lifecycle events of a WebRTC data channel: creation, open, error and close.
 */
interface DataChannelListener
{

	void onError();

	void onOpen();

	void onDataChannel(DataChannel dataChannel);

	void close();
}
