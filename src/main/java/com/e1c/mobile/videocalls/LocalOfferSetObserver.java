package com.e1c.mobile.videocalls;

import org.webrtc.SessionDescription;

class LocalOfferSetObserver extends CallPeer.SdpObserverAdapter {
    final SessionDescription description;
    final OfferObserver offerObserver;

    LocalOfferSetObserver(OfferObserver offerObserver, SessionDescription description) {
        super();
        this.offerObserver = offerObserver;
        this.description = description;
    }

    @Override
    public void onSetSuccess() {
        // The offer reaches onLocalOffer only after setLocalDescription succeeds; a failure is only
        // logged.
        offerObserver.peer.listener.onLocalOffer(offerObserver.peer.peerId, description);
    }
}
