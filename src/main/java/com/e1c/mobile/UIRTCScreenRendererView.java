/*
 * Shows the frames of a WebRTC screen-share track. setScreenTrack looks up the frame holder for
 * the track id and subscribes this view to it. onBitmapReady then moves each delivered bitmap to
 * the UI thread and sets it as the content image.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import com.e1c.mobile.videocalls.BitmapCallback;
import com.e1c.mobile.videocalls.FrameHolder;
import com.e1c.mobile.videocalls.WebRtcContext;

public class UIRTCScreenRendererView extends UIView implements BitmapCallback {

    @Keep
    public static IView create(long nativeView) {
        Utils.logDebug("UIRTCScreenRenderer.create( " + Long.toHexString(nativeView) + " )");
        return new UIRTCScreenRendererView(nativeView);
    }


    public UIRTCScreenRendererView(long nativeView) {
        super(App.sActivity.getApplicationContext());
        super.nativeView = nativeView;
        // ViewGroups skip their own drawing by default, so this enables it for the content image.
        this.setWillNotDraw(false);

    }

    @Keep
    public void setScreenTrack(long id) {
        Utils.logDebug("UIRTCScreenRenderer.setScreenTrack " + id);
        // The id is narrowed to int. If no holder is returned, nothing is subscribed and the view
        // receives no frames.
        FrameHolder holder = WebRtcContext.getInstance().getScreenInfo((int)id);
        if (holder != null) holder.setListener(this);
    }

    @Override
    public void onBitmapReady(final Bitmap bitmap)
    {
        App.sActivity.runOnUiThread(() -> setContentImage(bitmap));
    }

}
