/*
 * Holds an image and draws it into a display area placed by a gravity code. setCrop and
 * setNinePatchDivs take effect on the next setBitmap, which cuts the bitmap to the crop and wraps
 * it in a NinePatch when a chunk exists, or else keeps it as a plain bitmap. draw turns the
 * gravity into a target rectangle in scratchRect, sets up the paint for an optional color filter,
 * and then tiles the image, draws it directly, or draws a cached scaled or cut-out copy kept in
 * scaledBitmap.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws a bitmap or a NinePatch into a rectangle chosen by a gravity code. scratchRect and
 * sharedPaint are static and shared by every instance, so draw must not run on several threads at
 * once.
 */
public class ScalableImage {
    static Rect scratchRect = new Rect();
    static Paint sharedPaint;
    /**
     * When non-null, setBitmap wraps the bitmap in a NinePatch built from this chunk.
     */
    ByteBuffer ninePatchChunk;
    /**
     * Holds either a Bitmap or a NinePatch, told apart by isPlainBitmap; while it is null, draw
     * draws nothing.
     */
    Object image;
    /**
     * Sizes after cropping; every gravity case places the image using these.
     */
    int bitmapHeight;
    int bitmapWidth;
    /**
     * Requested crop in source pixels, clamped to the bitmap in setBitmap.
     */
    Rect cropRect;
    /**
     * Cached copy of image, either scaled to the target size or cut to the visible part;
     * scaledLeft and scaledTop tell which.
     */
    Bitmap scaledBitmap;
    // Where in the image scaledBitmap was cut from, or -1 when it is the whole image scaled.
    int scaledLeft, scaledTop;
    /**
     * Decides whether image is cast to Bitmap or to NinePatch in draw.
     */
    boolean isPlainBitmap;

    static {
        // The color filter and bitmap filtering are set on this shared paint in each draw call, so
        // the last call's settings stay on it.
        sharedPaint = new Paint();
        sharedPaint.setDither(false);
        sharedPaint.setAntiAlias(false);
        sharedPaint.setStyle(Paint.Style.FILL);
    }

    public void setCrop(int l, int t, int r, int b) {
        this.cropRect = new Rect(l, t, r, b);
    }

    public void setBitmap(Bitmap bitmap) {
        // The cached copy was made from the old image, so it is dropped first.
        this.scaledBitmap = null;
        System.gc();
        if (bitmap != null) {
            // A crop equal to the whole bitmap is skipped, and the bitmap is used as is.
            if (this.cropRect != null && (this.cropRect.left != 0 || this.cropRect.top != 0 || this.cropRect.right != bitmap.getWidth() || this.cropRect.bottom != bitmap.getHeight())) {
                // Each edge is clamped to the bitmap. Example: a crop of (-10, 20, 500, 300) on a
                // 400x200 bitmap becomes (0, 20, 400, 200), a 400x180 region.
                int extractRight = Math.min(this.cropRect.right, bitmap.getWidth());
                int extractBottom = Math.min(this.cropRect.bottom, bitmap.getHeight());
                int extractLeft = Math.min(Math.max(0, this.cropRect.left), extractRight);
                int extractTop = Math.min(Math.max(0, this.cropRect.top), extractBottom);
                int extractHeight = extractBottom - extractTop;
                int extractWidth = extractRight - extractLeft;
                if (extractWidth <= 0 || extractHeight <= 0) {
                    // An empty crop leaves no image, so draw draws nothing.
                    this.image = null;
                    return;
                } else {
                    bitmap = Bitmap.createBitmap(bitmap, extractLeft, extractTop, extractWidth, extractHeight);
                }
            }
            if (this.ninePatchChunk != null) {
                // The chunk's whole backing array is passed, laid out as setNinePatchDivs wrote
                // it.
                this.image = new NinePatch(bitmap, this.ninePatchChunk.array(), null);
                this.isPlainBitmap = false;
            } else {
                this.image = bitmap;
                this.isPlainBitmap = true;
            }
            // Sizes are taken after cropping, so draw places the cropped image.
            this.bitmapWidth = bitmap.getWidth();
            this.bitmapHeight = bitmap.getHeight();
            return;
        }
        // A null bitmap clears the image; the cached copy was already cleared above.
        this.image = null;
    }

    // Builds a serialized nine-patch chunk with two x-divs, two y-divs and nine color entries
    public void setNinePatchDivs(int l, int t, int r, int b) {
        // The first call writes the whole 84-byte chunk in native byte order. Later calls only
        // overwrite the four div values in place, at byte offsets 32, 36, 40 and 44.
        if (this.ninePatchChunk == null) {
            int[] colors = new int[9];
            for (int i = 0; i < 9; i++) {
                colors[i] = 1;
            }
            this.ninePatchChunk = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
            // Four header bytes: 1, then the counts of x-divs (2), y-divs (2) and colors (9).
            this.ninePatchChunk.put((byte) 1);
            this.ninePatchChunk.put((byte) 2);
            this.ninePatchChunk.put((byte) 2);
            this.ninePatchChunk.put((byte) 9);
            // Seven zero ints fill bytes 4 to 31, so the divs start at byte 32.
            this.ninePatchChunk.putInt(0);
            this.ninePatchChunk.putInt(0);
            this.ninePatchChunk.putInt(0);
            this.ninePatchChunk.putInt(0);
            this.ninePatchChunk.putInt(0);
            this.ninePatchChunk.putInt(0);
            this.ninePatchChunk.putInt(0);
            // The x-divs l and r go at 32 and 36 and the y-divs t and b at 40 and 44, the same
            // offsets the else branch patches.
            this.ninePatchChunk.putInt(l);
            this.ninePatchChunk.putInt(r);
            this.ninePatchChunk.putInt(t);
            this.ninePatchChunk.putInt(b);
            // Nine color ints fill bytes 48 to 83, which leaves the 84-byte buffer exactly full.
            for (int c : colors) {
                this.ninePatchChunk.putInt(c);
            }
        } else {
            this.ninePatchChunk.putInt(32, l);
            this.ninePatchChunk.putInt(36, r);
            this.ninePatchChunk.putInt(40, t);
            this.ninePatchChunk.putInt(44, b);
        }
    }

    /**
     * scratchRect receives the target rectangle for the gravity and is then shifted by offset on
     * both axes. Gravity 12 tiles the image instead and does not use scratchRect to place it.
     */
    public void draw(Canvas canvas, int displayWidth, int displayHeight, int gravity, PorterDuffColorFilter colorFilter, int offset) {
        if (this.image != null) {
            double displayWidth_d = displayWidth;
            double displayHeight_d = displayHeight;
            double imageWidth = this.bitmapWidth;
            double imageHeight = this.bitmapHeight;
            switch (gravity) {
                // Stretches the image over the whole display, ignoring its aspect ratio.
                case 0:
                    scratchRect.set(0, 0, displayWidth, displayHeight);
                    break;
                // Fits the image inside the display, centered, keeping its aspect ratio. Example:
                // a 200x100 image in 300x300 gets ratio min(1.5, 3) = 1.5, giving 300x150 at (0,
                // 75, 300, 225).
                case 1:
                    double ratio = Math.min(displayWidth_d / imageWidth, displayHeight_d / imageHeight);
                    double imageFinalWidth = imageWidth * ratio;
                    double imageFinalHeight = imageHeight * ratio;
                    scratchRect.left = (int) Math.round((displayWidth_d - imageFinalWidth) / 2.0d);
                    scratchRect.top = (int) Math.round((displayHeight_d - imageFinalHeight) / 2.0d);
                    scratchRect.right = (int) Math.round((displayWidth_d + imageFinalWidth) / 2.0d);
                    scratchRect.bottom = (int) Math.round((displayHeight_d + imageFinalHeight) / 2.0d);
                    break;
                // Fills the display, centered, keeping the aspect ratio, and lets the overflow
                // fall outside. The same 200x100 image in 300x300 gets ratio 3, giving (-150, 0,
                // 450, 300).
                case 2:
                    double ratio2 = Math.max(displayWidth_d / imageWidth, displayHeight_d / imageHeight);
                    double imageFinalWidth2 = imageWidth * ratio2;
                    double imageFinalHeight2 = imageHeight * ratio2;
                    scratchRect.left = (int) Math.round((displayWidth_d - imageFinalWidth2) / 2.0d);
                    scratchRect.top = (int) Math.round((displayHeight_d - imageFinalHeight2) / 2.0d);
                    scratchRect.right = (int) Math.round((displayWidth_d + imageFinalWidth2) / 2.0d);
                    scratchRect.bottom = (int) Math.round((displayHeight_d + imageFinalHeight2) / 2.0d);
                    break;
                // Cases 3 to 7 draw the image unscaled: centered, top center, bottom center, left
                // middle and right middle.
                case 3:
                    scratchRect.left = (int) Math.round((displayWidth_d - imageWidth) / 2.0d);
                    scratchRect.top = (int) Math.round((displayHeight_d - imageHeight) / 2.0d);
                    scratchRect.right = scratchRect.left + this.bitmapWidth;
                    scratchRect.bottom = scratchRect.top + this.bitmapHeight;
                    break;
                case 4:
                    scratchRect.left = (int) Math.round((displayWidth_d - imageWidth) / 2.0d);
                    scratchRect.top = 0;
                    scratchRect.right = scratchRect.left + this.bitmapWidth;
                    scratchRect.bottom = this.bitmapHeight;
                    break;
                case 5:
                    scratchRect.left = (int) Math.round((displayWidth_d - imageWidth) / 2.0d);
                    scratchRect.top = displayHeight - this.bitmapHeight;
                    scratchRect.right = scratchRect.left + this.bitmapWidth;
                    scratchRect.bottom = displayHeight;
                    break;
                case 6:
                    scratchRect.left = 0;
                    scratchRect.top = (int) Math.round((displayHeight_d - imageHeight) / 2.0d);
                    scratchRect.right = this.bitmapWidth;
                    scratchRect.bottom = scratchRect.top + this.bitmapHeight;
                    break;
                case 7:
                    scratchRect.left = displayWidth - this.bitmapWidth;
                    scratchRect.top = (int) Math.round((displayHeight_d - imageHeight) / 2.0d);
                    scratchRect.right = displayWidth;
                    scratchRect.bottom = scratchRect.top + this.bitmapHeight;
                    break;
                // Cases 8 to 11 draw the image unscaled in the top-left, top-right, bottom-left
                // and bottom-right corners.
                case 8:
                    scratchRect.set(0, 0, this.bitmapWidth, this.bitmapHeight);
                    break;
                case 9:
                    scratchRect.set(displayWidth - this.bitmapWidth, 0, displayWidth, this.bitmapHeight);
                    break;
                case 10:
                    scratchRect.set(0, displayHeight - this.bitmapHeight, this.bitmapWidth, displayHeight);
                    break;
                case 11:
                    scratchRect.set(displayWidth - this.bitmapWidth, displayHeight - this.bitmapHeight, displayWidth, displayHeight);
                    break;
                // Fills like case 2 and is centered horizontally, but the bottom edge is aligned
                // with the display, so any overflow is at the top.
                case 13:
                    double ratio3 = Math.max(displayWidth_d / imageWidth, displayHeight_d / imageHeight);
                    double imageFinalWidth3 = imageWidth * ratio3;
                    double imageFinalHeight3 = imageHeight * ratio3;
                    scratchRect.left = (int) Math.round((displayWidth_d - imageFinalWidth3) / 2.0d);
                    scratchRect.right = (int) Math.round((displayWidth_d + imageFinalWidth3) / 2.0d);
                    scratchRect.bottom = displayHeight;
                    scratchRect.top = (int) Math.round(displayHeight_d - imageFinalHeight3);
                    break;
            }
            Paint colorPaint = null;
            // Without a filter the paint stays null, and a nine-patch drops any paint it kept.
            // Nine-patches get the shared paint with bitmap filtering off.
            if (colorFilter != null) {
                colorPaint = sharedPaint;
                colorPaint.setColorFilter(colorFilter);
                if (this.isPlainBitmap) {
                    // Plain bitmaps are drawn with bilinear filtering when a color filter is set.
                    colorPaint.setFilterBitmap(true);
                } else {
                    colorPaint.setFilterBitmap(false);
                    ((NinePatch) this.image).setPaint(colorPaint);
                }
            } else if (!this.isPlainBitmap) {
                ((NinePatch) this.image).setPaint(null);
            }
            // Tiles start at offset and step by the image size until they pass the display size
            // plus offset, so the last row and column may extend past the edge. Example: width
            // 100, bitmap 30 and offset 0 give tiles at 0, 30, 60 and 90. Nine-patch tiles are
            // drawn at their own size.
            if (gravity == 12) {
                // Tile the image over the whole area
                for (int cy = offset; cy < ((int) displayHeight_d) + offset; cy += this.bitmapHeight) {
                    for (int cx = offset; cx < ((int) displayWidth_d) + offset; cx += this.bitmapWidth) {
                        if (this.isPlainBitmap) {
                            canvas.drawBitmap((Bitmap) this.image, cx, cy, colorPaint);
                        } else {
                            scratchRect.set(cx, cy, this.bitmapWidth + cx, this.bitmapHeight + cy);
                            ((NinePatch) this.image).draw(canvas, scratchRect);
                        }
                    }
                }
            } else if (!scratchRect.isEmpty()) {
                scratchRect.offset(offset, offset);
                if (this.isPlainBitmap) {
                    int scaledBitmapWidth = scratchRect.width();
                    int scaledBitmapHeight = scratchRect.height();
                    // The target has the image's own size, so the image is drawn unscaled, either
                    // whole or through a cut-out copy.
                    if (this.bitmapWidth == scaledBitmapWidth && this.bitmapHeight == scaledBitmapHeight) {
                        // Only when the image is larger than the display on both axes is it cut.
                        // Example: a 300x300 image centered in 100x100 gives rect (-100, -100,
                        // 200, 200). The copy is then cut from (100, 100) at 100x100 and drawn at
                        // (0, 0).
                        if (scaledBitmapWidth > displayWidth && scaledBitmapHeight > displayHeight) {
                            // Draw only the visible part of an image larger than the display
                            int visibleLeft = Math.max(scratchRect.left, 0);
                            int visibleTop = Math.max(scratchRect.top, 0);
                            // The cached copy is keyed by its size and the place it was cut from,
                            // and rebuilt when either changes.
                            if (this.scaledBitmap != null && (this.scaledBitmap.getWidth() != displayWidth - visibleLeft || this.scaledBitmap.getHeight() != displayHeight - visibleTop || this.scaledLeft != visibleLeft - scratchRect.left || this.scaledTop != visibleTop - scratchRect.top)) {
                                this.scaledBitmap = null;
                                System.gc();
                            }
                            try {
                                // An exception while cutting or drawing is printed, and this draw
                                // call draws nothing further.
                                if (this.scaledBitmap == null) {
                                    this.scaledBitmap = Bitmap.createBitmap((Bitmap) this.image, visibleLeft - scratchRect.left, visibleTop - scratchRect.top, displayWidth - visibleLeft, displayHeight - visibleTop);
                                    this.scaledLeft = visibleLeft - scratchRect.left;
                                    this.scaledTop = visibleTop - scratchRect.top;
                                }
                                canvas.drawBitmap(this.scaledBitmap, visibleLeft, visibleTop, colorPaint);
                                return;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            }
                        } else {
                            canvas.drawBitmap((Bitmap) this.image, scratchRect.left, scratchRect.top, colorPaint);
                        }
                    } else {
                        // The scaled copy is reused across calls while the target size stays the
                        // same and the cache holds no cut-out part.
                        if (this.scaledBitmap != null && (this.scaledBitmap.getWidth() != scaledBitmapWidth || this.scaledBitmap.getHeight() != scaledBitmapHeight || this.scaledLeft != -1)) {
                            this.scaledBitmap = null;
                            System.gc();
                        }
                        try {
                            // Scaling uses filtering, and the copy is reused by later calls with
                            // the same target size.
                            if (this.scaledBitmap == null) {
                                this.scaledBitmap = Bitmap.createScaledBitmap((Bitmap) this.image, scaledBitmapWidth, scaledBitmapHeight, true);
                                // -1 marks the cache as a whole-image scaled copy, so the cut-out
                                // path above rebuilds it instead of reusing it.
                                this.scaledLeft = -1;
                            }
                            canvas.drawBitmap(this.scaledBitmap, scratchRect.left, scratchRect.top, colorPaint);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                } else {
                    ((NinePatch) this.image).draw(canvas, scratchRect);
                }
            }
        }
    }
}
