/*
 * Sets a newly created SDP offer as the peer connection's local description, and
 * LocalOfferSetObserver passes it on once that set succeeds.
 */
package com.e1c.mobile.videocalls;

import org.webrtc.SessionDescription;

class OfferObserver extends CallPeer.SdpObserverAdapter {
    final CallPeer peer;

    OfferObserver(CallPeer peer) {
        super();
        this.peer = peer;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        peer.connection.setLocalDescription(new LocalOfferSetObserver(this, sessionDescription), sessionDescription);
    }
}
