package com.e1c.mobile.videocalls;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Operations a call session drives on its connection: create and dispose it, exchange offers,
 * answers and ICE candidates, and start or stop capture.
 */
interface SignalingListener
{
	void setRendererSink(CallConfig.VideoSize videoSize);

	void disposeConnection();

	void close();

	void addVideoTrack(VideoTrack videoTrack, boolean videoEnabled);

	void addAudioTrack(AudioTrack audioTrack);

	void setPeerVideoEnabled(ObserverRegistry eventObserverRegistry, boolean enabled);

	void switchCamera();

	void sendOffer(SessionDescription sdp);

	void sendAnswer(SessionDescription sdp);

	void sendIceCandidate(IceCandidate candidate);

	void startCapture();

	void createConnection();

	void bindTrackPair(CallConfig.VideoQuality receivedPreviewQuality,
		CallConfig.VideoQuality secondReceivedQuality);

	void stopCapture();
}
