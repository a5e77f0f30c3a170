/*
 * Draws a label either from its content image or, when none is set, by handing the canvas to
 * native drawing code.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.Keep;

class UIText extends UIView {
    /**
     * Created only on Android 9 (API 28), where each label made by create gets a software layer
     * using this shared paint; on other versions it is null.
     */
    static Paint paint = (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.P) ? new Paint() : null;
    @Keep
    public static IView create(long nativeView)
    {
        UIText label = new UIText();
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.P) {
            label.setWillNotCacheDrawing(false);
            label.setLayerType(LAYER_TYPE_SOFTWARE, UIText.paint);
        }
        label.nativeView = nativeView;
        return label;
    }

    public UIText() {}

    public static native void NativeOnDraw(long nativePtr, GraphicsImpl graphics, int w, int h);

    @Override
    public void onDraw(Canvas canvas)
    {
        ScalableImage im = contentImage;
        if(im != null) {
            // The image is fitted inside the borders on both sides; for example, a width of 100
            // with a border of 2 gives 96.
            im.draw(canvas, getWidth() - borderWidth*2, getHeight() - borderWidth*2, modeFlags, tintFilter, borderWidth);
        } else {
            // The wrapper obtained for this canvas is freed after the native draw returns.
            GraphicsImpl g = GraphicsImpl.obtain(canvas);
            NativeOnDraw(nativeView, g, getWidth(), getHeight());
            g.free();
        }
    }
}
