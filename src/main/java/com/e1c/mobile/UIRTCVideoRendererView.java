/*
 * Shows a WebRTC video track inside a native-backed view. It hosts a FrameSizeRenderer child,
 * created on the first addVideoTrack call and registered as a sink on the track looked up by id in
 * WebRtcContext. trackId records the attached track, so hiding the view can remove the sink and
 * showing it again can reattach the same track. Layout either stretches the renderer over the
 * bounds or fits the frame, centered, keeping its aspect ratio. detachNative releases the
 * renderer.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import com.e1c.mobile.videocalls.FrameSizeRenderer;
import com.e1c.mobile.videocalls.WebRtcContext;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class UIRTCVideoRendererView extends UIView {
    /**
     * Video mode that stretches the renderer over the whole bounds; any other value fits the frame
     * inside the bounds with its aspect ratio.
     */
    private final static int ADS_CALL_STREAM_SCALE_FILL = 1;

    private FrameSizeRenderer videoView;
    private int videoMode = ADS_CALL_STREAM_SCALE_FILL;
    /**
     * -1 means no track is attached; it is set only after a track was found and the renderer was
     * added as its sink.
     */
    private int trackId = -1;
    /**
     * Kept so that a renderer created later by addVideoTrack starts with the same mirroring.
     */
    private boolean mirror = false;

    @Keep
    public static IView create(long nativeView) {
        Utils.logDebug("UIRTCVideoRenderer.create( " + Long.toHexString(nativeView) + " )");
        return new UIRTCVideoRendererView(nativeView);
    }

    public UIRTCVideoRendererView(long nativeView) {
        super(App.sActivity.getApplicationContext());
        super.nativeView = nativeView;
    }

    /**
     * If the id matches no track, nothing happens and trackId keeps its previous value.
     */
    private void attachTrack(int videoTrackId) {
        VideoTrack track = WebRtcContext.getInstance().getVideoTrack(videoTrackId);
        if(track!=null) {
            videoView.resetSize();
            track.addSink(videoView);
            trackId = videoTrackId;
        }
    }
    private void detachTrack() {
        // trackId is left unchanged so that setVisible can reattach the same track later.
        if(trackId!=-1) {
            VideoTrack track = WebRtcContext.getInstance().getVideoTrack(trackId);
            if(track!=null) {
                track.removeSink(videoView);
            }
        }
    }

    @Keep
    public void addVideoTrack(long videoTrackId, boolean card) {
        if (videoView == null) {
            videoView = new FrameSizeRenderer(App.sActivity.getApplicationContext());
            videoView.init(WebRtcContext.getInstance().getEglBase().getEglBaseContext(), null);
            // When card is false, the renderer surface is placed in the media overlay layer above
            // other surfaces.
            videoView.setZOrderMediaOverlay(!card);
            videoView.setMirror(mirror);
            addView(videoView);
        } else {
            detachTrack();
            // Cleared before attaching, so a failed lookup of the new id leaves no stale id
            // behind.
            trackId = -1;
        }
        attachTrack((int)videoTrackId);
        videoView.requestLayout();
    }
    @Keep
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        SurfaceViewRenderer renderer = videoView;
        if(renderer!=null) renderer.setMirror(mirror);
    }
    @Keep
    public void setVideoMode(int videomode) {
        this.videoMode = videomode;
        updateLayout();
    }
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if(videoView==null) return;

        // The child count shows whether the renderer is currently added, so repeated calls with
        // the same visibility change nothing.
        if (visible && trackId!=-1 && getChildCount()==0) {
            addView(videoView);
            attachTrack(trackId);
        } else if(!visible && getChildCount()==1) {
            removeView(videoView);
            detachTrack();
        }
    }
    @Override
    public void detachNative() {
        if(videoView != null) {
            if(getChildCount()==1) removeView(videoView);
            detachTrack();
            videoView.release();
            videoView = null;
        }
        super.detachNative();
    }
    @Override
    public void traceViews(int level) {
    }
    @Override
    public void doSyncChildren(IView[] currentViews) {
    }
    @Override
    public void setBounds(float left, float top, float width, float height) {
        Utils.logDebug(this + ".setBounds( " + left + ", " + top + ", " + width + ", " + height + " )");
        // Relayout happens only when the size changes and the renderer is a child; the scroll
        // offset below is applied on every call.
        if(boundsWidth != width || boundsHeight != height) {
            boundsWidth = width;
            boundsHeight = height;
            if(getChildCount()>0) {
                Utils.logDebug("mVideo.setBounds( " + width  + ", " + height + " )");
                updateLayout();
                videoView.requestLayout();
            }
         }
        scrollX = left;
        scrollY = top;
        scrollTo(Math.round(left), Math.round(top));
    }
    public void updateLayout() {
        if(videoView==null) return;
        if(videoMode == ADS_CALL_STREAM_SCALE_FILL) {
            videoView.layout(0, 0, Math.round(boundsWidth), Math.round(boundsHeight));
        } else {
            // Fit the frame inside the bounds keeping its aspect ratio, centered
            Size frame = videoView.getSize();
            int retainedX = 0, retainedY = 0;
            float retainedWidth = boundsWidth, retainedHeight = boundsHeight;
            // Example: bounds of 400x300 give 1.33 and a 640x360 frame gives 1.78, so the frame is
            // wider. The height becomes 400/1.78 = 225, and retainedY rounds 37.5 to 38, giving a
            // layout of (0, 38, 400, 263).
            float scaleWH = boundsWidth/boundsHeight;
            float scaleFrame = (float) frame.width / frame.height;
            if(scaleFrame > scaleWH) {
                retainedHeight = boundsWidth / scaleFrame;
                retainedY = Math.round((boundsHeight - retainedHeight) / 2);
            } else {
                retainedWidth = boundsHeight * scaleFrame;
                retainedX = Math.round((boundsWidth - retainedWidth) / 2);
            }
            videoView.layout(retainedX, retainedY, retainedX + Math.round(retainedWidth), retainedY + Math.round(retainedHeight));
        }
    }
}
