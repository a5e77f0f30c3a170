package com.e1c.mobile.videocalls;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

/**
 * Events from remote peers; each callback takes the peer's int identifier first, so one listener
 * can serve several connections at once.
 */
interface RemotePeerListener
{
	void onAudioStateChanged(int peer, boolean enabled);

	void onRemoteSdp(int peer, SessionDescription sessionDescription);

	void onIceCandidate(int peer, IceCandidate candidate);

	void onStreamAdded(int peer, MediaStream stream);

	void onPeerReady(int peer);

	void onPeerConnected(int peer);

	void onPeerClosed(int peer);

	void onStatsReport(int peer, CallConfig.ConnectionStats stats);

	void onVideoStateChanged(int peer, boolean videoEnabled);

	void onRemoteStreamInfo(int peer, FrameHolder frameHolder);

	void onStreamSizeChanged(int peer, MediaStream stream, int width, int height);

	void onLocalSdp(int peer, SessionDescription sdp);

}
