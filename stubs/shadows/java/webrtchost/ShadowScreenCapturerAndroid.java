package webrtchost;

import android.content.Context;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

/**
 * Stands in for the MediaProjection screen capture of org.webrtc.ScreenCapturerAndroid, which
 * Robolectric can't supply: once started, the "screen" (a picture of diagonal shades) comes as I420
 * frames of the capture size, the first one soon after on the capture thread, more through
 * {@link #show}.
 */
@Implements(value = ScreenCapturerAndroid.class, isInAndroidSdk = false)
public class ShadowScreenCapturerAndroid {

    /** The capturer started last. */
    public static volatile ShadowScreenCapturerAndroid last;

    private CapturerObserver observer;
    public int width, height;
    public boolean capturing, disposed;

    @Implementation
    protected synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Implementation
    protected synchronized void startCapture(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        capturing = true;
        last = this;
        observer.onCapturerStarted(true);
        // fps is ignored: one frame comes after starting and more only through show, not a steady
        // stream.
        WebRtcHost.later(() -> show(0));
    }

    /** The screen shows its picture shifted by tone: one frame while capturing. */
    public void show(int tone) {
        if (!capturing)
            return;
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        ByteBuffer y = buffer.getDataY(), u = buffer.getDataU(), v = buffer.getDataV();
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
                y.put(row * buffer.getStrideY() + col, (byte) (row + col + tone));
        for (int i = 0; i < u.capacity(); i++) {
            u.put(i, (byte) 128);
            v.put(i, (byte) 128);
        }
        VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
        observer.onFrameCaptured(frame);
        frame.release();
    }

    @Implementation
    protected synchronized void stopCapture() {
        capturing = false;
        observer.onCapturerStopped();
    }

    @Implementation
    protected synchronized void changeCaptureFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected synchronized void dispose() {
        // Only marks the capturer; nothing is released and no projection is stopped.
        disposed = true;
    }
}
