package com.e1c.mobile.videocalls;

import org.webrtc.SessionDescription;

class LocalAnswerSetObserver extends CallPeer.SdpObserverAdapter {
    final SessionDescription description;
    final AnswerObserver answerObserver;

    LocalAnswerSetObserver(AnswerObserver answerObserver, SessionDescription description) {
        super();
        this.answerObserver = answerObserver;
        this.description = description;
    }

    @Override
    public void onSetSuccess() {
        // The answer reaches onLocalAnswer only after setLocalDescription succeeds; a failure is only
        // logged.
        answerObserver.peer.listener.onLocalAnswer(answerObserver.peer.peerId, description);
    }
}
