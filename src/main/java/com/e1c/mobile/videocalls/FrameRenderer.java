/*
 * Builds one frame by decoding image tiles and drawing each at its offset onto a single ARGB
 * bitmap. resize() must get a positive size before drawFrame() draws anything. getBitmap() returns
 * that same bitmap, so tiles drawn later show up in what a caller already holds.
 */
package com.e1c.mobile.videocalls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.ByteBuffer;

class FrameRenderer {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Canvas canvas;

    /**
     * The old bitmap is dropped first, so a zero or negative size leaves none, and drawFrame()
     * then ignores every tile.
     */
    void resize(short width, short height) {
        bitmap = null;
        canvas = null;

        if (width <= 0 || height <= 0) {
            return;
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    /**
     * Consumes all remaining bytes of buffer and drops undecodable data.
     */
    void drawFrame(short top, short left, ByteBuffer buffer) {

        if (canvas == null) {
            return;
        }

        byte[] bitmapData = new byte[buffer.remaining()];

        buffer.get(bitmapData);

        Bitmap roi = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);

        if (roi == null) {
            return;
        }

        // x is left and y is top. Any part of the tile outside the bitmap is clipped by the
        // canvas.
        canvas.drawBitmap(roi, left, top, this.paint);
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}
