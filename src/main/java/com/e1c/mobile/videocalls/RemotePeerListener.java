/*
 * Callbacks reporting a remote peer's events, all tagged with the peer's integer id: local offers
 * and answers, ICE candidates, streams added, resized or closed, remote screen sharing, screen
 * open and close, connection failure, stats and talking.
 */
package com.e1c.mobile.videocalls;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

interface RemotePeerListener
{
	void onRemoteScreenSharing(int peer, boolean enabled);

	void onLocalOffer(int peer, SessionDescription sessionDescription);

	void onIceCandidate(int peer, IceCandidate candidate);

	void onStreamAdded(int peer, MediaStream stream);

	void onScreenClosed(int peer);

	void onStreamClosed(int peer);

	void onConnectionFailed(int peer);

	void onStatsReport(int peer, CallConfig.ConnectionStats stats);

	void onPeerTalking(int peer, boolean talking);

	void onScreenOpened(int peer, FrameHolder frameHolder);

	void onStreamSizeChanged(int peer, MediaStream stream, int width, int height);

	void onLocalAnswer(int peer, SessionDescription sdp);

}
