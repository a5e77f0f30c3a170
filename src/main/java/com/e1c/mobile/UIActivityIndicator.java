/*
 * Draws a loading indicator of 12 radial line segments, each with its own alpha. doAISync, called
 * from native, applies stroke width, color, direction, animation and progress, creating the shared
 * Paint on first use. While animating, a main-looper Handler runs this Runnable every 50 ms. Each
 * run fades all segments, fully lights the next one, rotates by a decaying angular velocity and
 * requests a redraw. onDraw draws all 12 segments while animating, or a progress-proportional
 * count otherwise.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

/**
 * Иерархический слой для отображения индикатора загрузки
 */
class UIActivityIndicator extends UIView implements Runnable {

    int currentSegment; // Current rotated segment index.
    float rotation; // Rotated angle of the segments (rad).
    boolean reversed; // Flag to reverse indicator.
    boolean indeterminate; // Is indicator animating?
    float progress; // Progress floating value.
    float maxProgress = 1f; // Maximum progress value.
    float strokeWidth; // Segment stroke width.
    int color; // Segment color.
    float angularVelocity; // Angular velocity.
    boolean resetPending; // View onDraw flag.

    /**
     * Alpha values from 0 to 255 for each segment. Index 0 starts at 255, so one segment is
     * visible before any animation runs.
     */
    int[] segmentAlphas = new int[12];

    Handler handler; // Loop handler.

    /**
     * Static, so one Paint is shared by every indicator. It is created lazily in doAISync, which
     * must have run at least once before onDraw uses it.
     */
    static Paint strokePaint;

    @Keep
    public static IView create(long nativeView) {
        return new UIActivityIndicator(nativeView);
    }

    @Keep
    public UIActivityIndicator(long nativeView) {
        super.nativeView = nativeView;
        segmentAlphas[0] = 255;
    }

    // Animate the indicator updating state and creating new side to track.
    public void setAnimating(boolean animating) {
        indeterminate = animating;
        if (animating) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper()); // Loop.
            } else {
                // Removing the pending callback before posting again keeps a single loop running.
                handler.removeCallbacks(this);
            }
            handler.postDelayed(this, 50);
            currentSegment = 0;
            rotation = reversed ? (float) Math.PI : 0; // Reversed direction?
            // PI/30 rad is 6 degrees per tick. run lowers it by 0.25 degrees per tick, so it
            // reaches 0 after 24 ticks (1.2 s), having turned 75 degrees in total. After that,
            // only the moving highlight animates.
            angularVelocity = (float) Math.PI / 30; // Initial velocity.
            // run does not advance until onDraw has drawn once with the reset values and cleared
            // this flag.
            resetPending = true;
        } else {
            if (handler != null) {
                handler.removeCallbacks(this);
                handler = null; // Loop stopped.
            }
            rotation = reversed ? (float) Math.PI : 0;
            angularVelocity = 0;
            for (int i = 0; i < 12; i++) segmentAlphas[i] = 0;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting the stroke width keeps the round caps inside the bounds. Each segment runs
        // from a quarter to half of size, so the inner radius is half the outer radius.
        float size = Math.min(boundsWidth, boundsHeight) - strokeWidth;
        float innerRadius = size / 4;
        float outerRadius = size / 2;
        float xc = boundsWidth / 2;
        float yc = boundsHeight / 2;
        // In progress mode, progress 0.5 of 1 gives (int)5.5 + 1 = 6 segments; progress 0 gives 1
        // and full progress gives 12.
        int drawn = indeterminate ? 12 : (int)((progress * 11) / maxProgress) +1;
        strokePaint.setStrokeWidth(strokeWidth);

        for (int i = 0; i < drawn; i++) {
            // Segments are 30 degrees apart. Using sin for x and minus cos for y puts theta 0
            // straight up and turns clockwise as theta grows.
            float theta = rotation + i * (float) Math.PI / 6;
            // Keeps the low 24 RGB bits and puts the segment's alpha in the top byte. The field
            // itself is overwritten, so the alpha of the color passed in is not kept.
            color = (color & 16777215) + (segmentAlphas[i] << 24);
            strokePaint.setColor(color);
            canvas.drawLine(
                    xc + innerRadius * (float) Math.sin(theta),
                    yc - innerRadius * (float) Math.cos(theta),
                    xc + outerRadius * (float) Math.sin(theta),
                    yc - outerRadius * (float) Math.cos(theta),
                    strokePaint
                          );
        }

        resetPending = false;
    }

    @Override
    public void removeFromParent()
    {
        super.removeFromParent();
        // Stops the 50 ms loop so it does not keep posting after the view is removed.
        setAnimating(false);
    }

    // Loop runnable, postpone and redraw scheduler.
    @Override
    public void run() {
        if (!resetPending){
            // Each tick removes 20 from every alpha, so a fully lit segment reaches 15 after 12
            // ticks and 0 on the 13th, giving the trailing fade.
            for (int i = 0; i < 12; i++) segmentAlphas[i] = Math.max(0, segmentAlphas[i] - 20);
            segmentAlphas[currentSegment] = 255;
            currentSegment = (currentSegment+1)%12;

            rotation += angularVelocity; // Rotate.
            angularVelocity = Math.max(0, angularVelocity - 0.25f * ((float) Math.PI / 180));
            postInvalidate(); // Redraw canvas.
        }
        // Reschedules only while the handler exists; setAnimating(false) sets it to null, which
        // ends the loop.
        if (handler != null) handler.postDelayed(this, 50); // Loop.
    }

    @Keep
    public void syncHourglassAI(boolean isAnimating, boolean newAnimating) {
        // Only the animation flag is applied here; nothing else is updated before the redraw.
        if (isAnimating) setAnimating(newAnimating);
        invalidate();
    }

    @Keep
    public void doAISync(
            boolean isStrokeWidth, float strokeWidth,
            boolean isProgress, float progress, float maxProgress,
            boolean isAnimating, boolean newAnimating,
            boolean isReversed, boolean newReversed,
            boolean isColor, int color
                        )
    {
        if(strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
        }
        if (isStrokeWidth) this.strokeWidth = strokeWidth;
        if (isColor) this.color = color;
        if (isReversed) reversed = newReversed;
        if (isAnimating) setAnimating(newAnimating);
        if (isProgress) {
            this.progress = progress;
            this.maxProgress = maxProgress;
            if(!this.indeterminate) {
                // Lights segments 0 through (int)(progress*11/max). For example, 0.5 of 1 lights
                // 0..5, which matches the 6 segments onDraw draws. Segments lit earlier are not
                // dimmed here.
                for (int i = 0; i <= (int)((progress*11)/maxProgress); i++) segmentAlphas[i] = 255;
            }
            else {
                if(progress <= 0) {
                    segmentAlphas[0] = 255;
                }
            }
        }
        invalidate();
    }

}
