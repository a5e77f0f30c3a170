/*
 * Setting a photo replaces the bitmap and the horizontal scale together, so both always match the
 * latest call.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Shows the photo just taken, scaled to fit and centred. The rotation comes from the parent
 * RotatableLayout; a mirrored photo is flipped horizontally about the view's centre. A null
 * photo leaves the view empty.
 */
@SuppressLint("AppCompatCustomView")
public class PhotoPreviewView extends ImageView {

    public PhotoPreviewView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setPhoto(Bitmap photo, boolean mirrored) {
        setImageBitmap(photo);
        // A scale of -1 mirrors the image, and 1 undoes a flip left by an earlier mirrored photo.
        setScaleX(mirrored ? -1 : 1);
    }
}
