package com.e1c.mobile.videocalls;

/**
 * The commands of the JSON messages: local and screen streams, peers and their signalling, screen
 * sharing, mute, capture device and stats; nextEvent() hands out the queued events.
 */
interface CallController
{

	void setRemoteAnswer(CallConfig config);

	void createScreenStream(int streamId);

	void createLocalStream(int streamId);

	void closeStream(int streamId);

	void updatePeersStats();

	void startScreenSharing();

	void stopScreenSharing();

	void openScreen(int streamId);

	void closeScreen(int streamId);

	void setCaptureDevice(CallConfig.CameraFacing cameraFacing);

	void onCallEnded();

	CallConfig nextEvent();

	void addPeer(CallConfig config);

	void mute(CallConfig config);

	void setRemoteOffer(CallConfig config);

	void addIceCandidate(CallConfig config);

	void setMediaProfile(CallConfig config);

	void setMediaInfo(CallConfig config);

}
