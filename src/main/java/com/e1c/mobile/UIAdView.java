/*
 * Hosts a single externally supplied ad View inside a native-backed UIView, centers it, and
 * forwards activity lifecycle events to native. It registers itself as a lifecycle listener in the
 * constructor and unregisters in detachNative. setAdView swaps the child view, and layoutAdView
 * positions it within the size it is given.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

@SuppressLint("ViewConstructor")
class UIAdView extends UIView  implements App.LifecycleListener{

    View adView = null;

    @Keep
    public static IView create(long nativeView)
    {
        return new UIAdView(nativeView);
    }

    public UIAdView(long nativeView) {
        super();
        super.nativeView = nativeView;
        // Descendants cannot take focus, so the ad view never receives keyboard focus.
        this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        App.sActivity.addLifecycleListener(this);
    }

    private void removeAdView()
    {
        if (adView != null)
        {
            removeView(adView);
            adView = null;
        }
    }

    @Keep
    private void layoutAdView(int width, int height)
    {
        if (adView != null)
        {
            Display display = App.sActivity.getWindowManager().getDefaultDisplay();
            int parentWidth = display.getWidth();
            int parentHeight = display.getHeight();
            adView.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.UNSPECIFIED));
            int viewWidth = adView.getMeasuredWidth();
            int viewHeight = adView.getMeasuredHeight();
            int x = Math.max(0, (width - viewWidth) / 2);
            int y = Math.max(0, (height - viewHeight) / 2);
            adView.layout(x, y, (x + viewWidth), (y + viewHeight));
        }
    }

    @Keep
    public void setAdView(View newAdView)
    {
        // Passing the current view again does nothing; passing null only removes the old view.
        if (adView != newAdView)
        {
            removeAdView();
            adView = newAdView;
            if (adView != null)
            {
                addView(adView);
            }
        }
    }

    @Override
    public void detachNative() {
        // The listener is removed first, so lifecycle events stop reaching native for this view
        // before the base class detaches.
        App.sActivity.removeLifecycleListener(this);
        removeAdView();
        super.detachNative();
    }

    @Override
    public void onStart(){
        NativeOnAppStart(nativeView);
    }

    @Override
    public void onStop(){
        NativeOnAppStop(nativeView);
    }

    @Override
    public void onPause(){ }

    @Override
    public void onResume(){ }

    @Override
    public void onDestroy(){
        NativeOnAppDestroy(nativeView);
        // The reference is cleared without calling removeView.
        adView = null;
    }

    @Override
    public void onRotate() {
        NativeOnAppRotate(this.nativeView);
    }

    static native void NativeOnAppStart(long nativeView);
    static native void NativeOnAppStop(long nativeView);
    static native void NativeOnAppDestroy(long nativeView);
    static native void NativeOnAppRotate(long nativeView);

}
