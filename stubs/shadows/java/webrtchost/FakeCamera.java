package webrtchost;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

/**
 * Stands in for a Camera1 capturer, which needs a camera: once started it delivers frames of the
 * asked size, the first one 100 ms later on its camera thread (with its first-frame event), more
 * when {@link #capture} is called.
 */
public class FakeCamera implements CameraVideoCapturer {

    private static final ScheduledExecutorService opening = Executors.newSingleThreadScheduledExecutor(WebRtcHost::daemon);

    /** The camera opened last. */
    public static volatile FakeCamera last;

    public final String name;
    private final CameraEventsHandler events;
    private CapturerObserver observer;
    public int width, height;
    public boolean capturing;

    FakeCamera(String name, CameraEventsHandler events) {
        this.name = name;
        this.events = events;
        last = this;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    /**
     * fps is ignored, and frames come once after starting and then only through capture, not at a
     * steady rate as from a real camera.
     */
    @Override
    public void startCapture(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        capturing = true;
        events.onCameraOpening(name);
        observer.onCapturerStarted(true);
        // As a camera does, it takes a moment to open before the first frame.
        opening.schedule(() -> {
            capture(1);
            events.onFirstFrameAvailable();
        }, 100, TimeUnit.MILLISECONDS);
    }

    /** Delivers n frames of the capture size while capturing. */
    public void capture(int n) {
        for (int i = 0; i < n && capturing; i++) {
            VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(width, height), 0, System.nanoTime());
            observer.onFrameCaptured(frame);
            frame.release();
        }
    }

    @Override
    public void stopCapture() {
        capturing = false;
        observer.onCapturerStopped();
        events.onCameraClosed();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Does nothing and never answers the handler, whereas the real capturer switches camera and
     * reports done or an error to it.
     */
    @Override
    public void switchCamera(CameraSwitchHandler handler) {
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler, String name) {
    }
}
