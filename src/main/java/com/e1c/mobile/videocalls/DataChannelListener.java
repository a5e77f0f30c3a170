package com.e1c.mobile.videocalls;

import org.webrtc.DataChannel;

/**
 * A handler of a WebRTC data channel: the channel itself, subscribe, unsubscribe and close.
 */
interface DataChannelListener
{

	void unsubscribe();

	void subscribe();

	void onDataChannel(DataChannel dataChannel);

	void close();
}
