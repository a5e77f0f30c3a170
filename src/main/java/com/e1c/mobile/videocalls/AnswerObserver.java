/*
 * Sets a newly created SDP answer as the peer connection's local description, and
 * LocalAnswerSetObserver passes it on once that set succeeds.
 */
package com.e1c.mobile.videocalls;

import org.webrtc.SessionDescription;

class AnswerObserver extends CallPeer.SdpObserverAdapter {
    final CallPeer peer;

    AnswerObserver(CallPeer peer) {
        super();
        this.peer = peer;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        peer.connection.setLocalDescription(new LocalAnswerSetObserver(this, sessionDescription), sessionDescription);
    }
}
