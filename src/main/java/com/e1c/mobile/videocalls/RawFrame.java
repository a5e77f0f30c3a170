package com.e1c.mobile.videocalls;

/**
 * Plain holder for frame dimensions as shorts and raw bytes.
 */
class RawFrame {
    short width, height;
    byte[] data;
}
