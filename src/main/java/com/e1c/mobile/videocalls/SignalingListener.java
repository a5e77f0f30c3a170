package com.e1c.mobile.videocalls;

import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Operations a call session drives on its connection: add tracks, create offers and answers, set
 * remote descriptions and ICE candidates, poll stats, and subscribe to the shared screen.
 */
interface SignalingListener
{
	void setSourceSize(CallConfig.VideoSize videoSize);

	void subscribeScreen();

	void close();

	void addVideoTrack(VideoTrack videoTrack, boolean simulcast);

	void addAudioTrack(AudioTrack audioTrack);

	void setupScreenSharing(ObserverRegistry observerRegistry, boolean offer);

	void requestStats();

	void setRemoteAnswer(SessionDescription sdp);

	void setRemoteOffer(SessionDescription sdp);

	void addIceCandidate(IceCandidate candidate);

	void createOffer();

	void unsubscribeScreen();

	void setVideoQualities(CallConfig.VideoQuality inVideoQuality,
		CallConfig.VideoQuality outVideoQuality);

	void createAnswer();
}
