/*
 * Holds the fields of one screen sharing frame header as plain package-visible values, with no
 * checks or encoding of its own.
 */
package com.e1c.mobile.videocalls;

/**
 * Header of a shared screen session: session id, frame size in pixels, sender's screen dpi
 * and flags. A zero sessionId means no session. ScreenSharingConnection writes and reads the
 * fields on the wire itself.
 */
class FrameHeader {
    /**
     * Signed 16-bit fields: a value above 32767 cannot be held as is.
     */
    short sessionId, width, height, dpi;
    byte flags;

    FrameHeader() {
    }

    FrameHeader(short sessionId, short width, short height, short dpi, byte flags) {
        this.sessionId = sessionId;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.flags = flags;
    }
}
