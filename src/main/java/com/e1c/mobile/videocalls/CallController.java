package com.e1c.mobile.videocalls;

/**
 * Call-level control: per-peer join, leave, mute and video events, plus lifecycle callbacks for
 * each CallConfig session.
 */
interface CallController
{

	void onSessionPaused(CallConfig sessionRef);

	void onPeerJoined(int sipint);

	void onPeerLeft(int link);

	void onPeerMuted(int sipint);

	void hangUp();

	void mute();

	void unmute();

	void onVideoStarted(int sipint);

	void onVideoStopped(int sipint);

	void applyParams(CallConfig.CameraFacing cameraFacing);

	void onCallEnded();

	CallConfig currentSession();

	void onSessionAdded(CallConfig session);

	void onSessionReady(CallConfig sessionRef);

	void onSessionStarted(CallConfig sessionRef);

	void onSessionStopped(CallConfig sessionRef);

	void onSessionFailed(CallConfig sessionRef);

	void onSessionResumed(CallConfig sessionRef);

}
