/*
 * Turns WebRTC video frames into bitmaps, cuts each bitmap into 128-pixel JPEG tiles and notifies
 * registered MediaEventListener subscribers of resolution changes and of the tiles whose bytes
 * changed. onFrame hands conversion to the callback executor and drops frames while one conversion
 * is running. publishBitmap compares the new bitmap with lastBitmap, rebuilds the tile grid when
 * the size differs and publishes only changed tiles with a new sequence and timestamp. start and
 * stop broadcast capture events. addObserver and requestRefresh replay the current resolution and
 * full tile grid so a newcomer can draw the whole picture.
 */
package com.e1c.mobile.videocalls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.VideoFrame;

class ScreenFrameSource implements ObserverRegistry, FrameSink {

    /**
     * Gates whether addObserver and requestRefresh replay state; it is set immediately while the
     * start and stop notifications run later on the callback executor.
     */
    private boolean started = false;
    private final List<MediaEventListener> subscribers = new ArrayList<>();
    /**
     * One RawFrame per 128x128 cell in row-major order, holding the JPEG bytes last published for
     * that cell; replaced with empty tiles whenever the bitmap size changes.
     */
    private List<RawFrame> tiles = new ArrayList<>();
    /**
     * Set in onFrame and cleared at the end of the executor task, so frames arriving during a
     * conversion are dropped, not queued.
     */
    private boolean converting = false;
    /**
     * Incremented once per changed bitmap; being a short it wraps to negative after 32767.
     */
    private short frameSeq = 0;
    /**
     * Low 32 bits of the wall-clock milliseconds, taken by the int cast.
     */
    private int timestamp = 0;
    /**
     * Null before the first publish and right after a size change, which makes isContentChanged
     * report a change and forces every tile to be encoded.
     */
    private Bitmap lastBitmap = null;

    /**
     * Copies the I420 planes into an NV21 array (full Y plane, then interleaved V/U), JPEG-encodes
     * it at quality 100 through YuvImage and decodes the JPEG back into a Bitmap. For 640x480 the
     * array holds 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
     */
    private Bitmap toBitmap(VideoFrame srcFrame) {
        int rotatedWidth = srcFrame.getRotatedWidth();
        int rotatedHeight = srcFrame.getRotatedHeight();

        VideoFrame.I420Buffer buffer = srcFrame.getBuffer().toI420();

        int arraySize = rotatedWidth * rotatedHeight;

        int end = arraySize;
        // NV21 stores luma at full resolution and both chroma planes at quarter resolution, so the
        // array needs 1.5 bytes per pixel.
        byte[] yuvBuffer = new byte[arraySize * 3 / 2];

        ByteBuffer yPlane = buffer.getDataY();
        ByteBuffer uPlane = buffer.getDataU();
        ByteBuffer vPlane = buffer.getDataV();

        byte[] u = new byte[uPlane.limit()];
        byte[] v = new byte[vPlane.limit()];

        // Luma is copied row by row because the plane stride can be wider than the image, and the
        // padding at the end of each row must be skipped.
        for (int row = 0; row < rotatedHeight; ++row) {
            yPlane.position(row * buffer.getStrideY());
            yPlane.get(yuvBuffer, row * rotatedWidth, rotatedWidth);
        }
        uPlane.get(u);
        vPlane.get(v);

        // Interleave the chroma planes in NV21 order (V, then U)
        for (int row = 0; row < rotatedHeight / 2; ++row) {
            for (int col = 0; col < rotatedWidth / 2; ++col) {
                yuvBuffer[end++] = v[col + (row * buffer.getStrideV())];
                yuvBuffer[end++] = u[col + (row * buffer.getStrideU())];
            }
        }
        // Releases the buffer returned by toI420 once its planes have been copied.
        buffer.release();

        YuvImage yuvImage = new YuvImage(
                yuvBuffer,
                ImageFormat.NV21,
                rotatedWidth,
                rotatedHeight,
                null
        );
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(
                new Rect(0, 0, rotatedWidth, rotatedHeight),
                100,
                stream
        );

        byte[] bytesBuffer = stream.toByteArray();
        return BitmapFactory.decodeByteArray(bytesBuffer, 0, bytesBuffer.length);
    }

    /**
     * Null bitmaps are ignored. For a 300x200 bitmap, wtiles = ceil(300/128) = 3 and htiles =
     * ceil(200/128) = 2, giving 6 cells. The last column is 300 - 256 = 44 pixels wide and the
     * last row 200 - 128 = 72 pixels tall.
     */
    private void publishBitmap(Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        short width = (short) bmp.getWidth();
        short height = (short) bmp.getHeight();
        int wtiles = (int) Math.ceil((double) (width) / 128);
        int htiles = (int) Math.ceil((double) (height) / 128);
        // Runs before the content check: clearing lastBitmap makes the content check return true,
        // so the fresh empty grid is filled in completely.
        if (isSizeChanged(bmp)) {
            lastBitmap = null;
            tiles = new ArrayList<>();
            for (int i = 0; i < wtiles * htiles; i++) {
                tiles.add(new RawFrame());
            }
            for (MediaEventListener subscriber : subscribers) {
                subscriber.onResolutionChanged(width, height);
            }
        }
        // Compares whole bitmaps by JPEG-encoding both and comparing the bytes.
        if (isContentChanged(bmp)) {
            lastBitmap = bmp;
            frameSeq++;
            timestamp = (int) System.currentTimeMillis();
            List<RawFrame> updates = new ArrayList<>();
            for (int y = 0; y < htiles; y++) {
                for (int x = 0; x < wtiles; x++) {
                    int left = x * 128, top = y * 128;
                    Bitmap bitmap = Bitmap.createBitmap(
                            bmp,
                            x * 128,
                            y * 128,
                            Math.min(128, width - (x * 128)),
                            Math.min(128, height - (y * 128))
                    );
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    RawFrame tile = tiles.get(y * wtiles + x);
                    // A cell is published only when its new JPEG bytes differ from the bytes
                    // stored for it; empty cells (data null) always go out.
                    if (tile.data == null || !Arrays.equals(tile.data, stream.toByteArray())) {
                        tile.data=stream.toByteArray();
                        tile.top = (short) top;
                        tile.left = (short) left;
                        // The list holds the same RawFrame objects kept in tiles, so subscribers
                        // see objects that later publishes overwrite.
                        updates.add(tile);
                    }
                }
            }
            // When the bitmap changed but every tile encoded to the same bytes, nothing is sent,
            // although frameSeq still advanced.
            if (!updates.isEmpty()) {
                for (MediaEventListener subscriber : subscribers) {
                    subscriber.onTilesUpdated(updates, frameSeq, timestamp);
                }
            }
        }
    }

    /**
     * Null input never counts as a change; having no previous bitmap always does.
     */
    private boolean isContentChanged(Bitmap newBitmap) {
        if (newBitmap == null) {
            return false;
        } else if (lastBitmap == null) {
            return true;
        }
        ByteArrayOutputStream streamCurrent = new ByteArrayOutputStream();
        ByteArrayOutputStream streamOld = new ByteArrayOutputStream();
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamCurrent);
        lastBitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamOld);
        byte[] newBytes = streamCurrent.toByteArray();
        byte[] oldBytes = streamOld.toByteArray();
        return !Arrays.equals(newBytes, oldBytes);
    }

    /**
     * Same null rules as isContentChanged; otherwise only width or height matter.
     */
    private boolean isSizeChanged(Bitmap newBitmap) {
        if (newBitmap == null) {
            return false;
        } else if (lastBitmap == null) {
            return true;
        }
        return lastBitmap.getHeight() != newBitmap.getHeight() || lastBitmap.getWidth() != newBitmap.getWidth();
    }

    @Override
    public void addObserver(MediaEventListener observer) {
        // Duplicate observers are ignored. When capture is running and a bitmap was published, the
        // new observer gets the start event, the current resolution and the full tile grid on the
        // calling thread.
        if (!subscribers.contains(observer)) {
            subscribers.add(observer);
            if (started) {
                observer.onCaptureStarted();
                if (lastBitmap != null) {
                    observer.onResolutionChanged(
                            (short) lastBitmap.getWidth(),
                            (short) lastBitmap.getHeight());
                    observer.onTilesUpdated(tiles, frameSeq, timestamp);
                }
            }
        }
    }

    @Override
    public void removeObserver(MediaEventListener observer) {
        subscribers.remove(observer);
    }

    @Override
    public void requestRefresh(MediaEventListener observer) {
        // Only registered observers are served, and only while started with a published bitmap;
        // otherwise the request has no effect.
        if (subscribers.contains(observer) && started && lastBitmap != null) {
            observer.onResolutionChanged(
                    (short) lastBitmap.getWidth(),
                    (short) lastBitmap.getHeight());
            observer.onTilesUpdated(tiles, frameSeq, timestamp);
        }
    }

    @Override
    public void start() {
        started = true;
        // Subscribers are notified on the callback executor, after started has already changed.
        ExecutorHolder.callbackExecutor.execute(() -> {
            for (MediaEventListener subscriber : subscribers) {
                subscriber.onCaptureStarted();
            }
        });
    }

    @Override
    public void stop() {
        started = false;
        ExecutorHolder.callbackExecutor.execute(() -> {
            for (MediaEventListener subscriber : subscribers) {
                subscriber.onCaptureStopped();
            }
        });
    }

    @Override
    public void onFrame(@Nullable VideoFrame frame) {
        // Drops the frame when a conversion is in flight, when nobody listens, or when the frame
        // is null.
        if (converting || subscribers.isEmpty() || frame == null) {
            return;
        }
        converting = true;
        // The frame is retained before crossing to the executor thread and released in the task
        // after conversion.
        frame.retain();
        ExecutorHolder.callbackExecutor.execute(() -> {
            // Converts when nothing has been published yet or when any subscriber reports
            // isActive; otherwise the frame is skipped.
            boolean needs = lastBitmap == null;
            for (MediaEventListener subscriber : subscribers) {
                needs |= subscriber.isActive();
            }
            if (needs) {
                publishBitmap(toBitmap(frame));
            }
            frame.release();
            // Cleared only after release, so the next onFrame can start a new conversion.
            converting = false;
        });
    }
}
