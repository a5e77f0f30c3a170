package com.e1c.mobile.videocalls;

/**
 * One tile of a shared screen frame: its top and left pixel offsets and its JPEG bytes.
 */
class RawFrame {
    short top, left;
    byte[] data;
}
