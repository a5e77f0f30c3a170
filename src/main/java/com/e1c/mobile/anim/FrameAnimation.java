/*
 * Plays a looping sequence of bitmaps on a UIView and picks the frame from elapsed time; it
 * transforms nothing. The constructor turns per-frame durations into cumulative end times, sets up
 * a linear animation that repeats forever and starts it. applyTransformation maps the time to a
 * frame index and swaps the view's content image only when the index changes.
 */
package com.e1c.mobile.anim;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;

class FrameAnimation extends Animation implements NativeAnimation
{
    int currentFrame;
    
    UIView view;
    Bitmap[] frames;
    int[] frameEnds;
    
    FrameAnimation(UIView view, Bitmap[] frames, int[] frameDurations)
    {
        super();
        this.view = view;
        this.frames = frames;
        frameEnds = frameDurations;
        setFillAfter(false);
        setStartOffset(0);
        setRepeatCount(Animation.INFINITE);
        setRepeatMode(Animation.RESTART);
        setInterpolator(AnimationSet.linearInterpolator);
        // Turns the durations into running end times in place, so the caller's array is changed
        // and frameEnds shares it. Example: [100, 200, 50] becomes [100, 300, 350], and the total
        // duration is 350.
        int duration = 0;
        for (int i = 0; i < frameDurations.length; i++)
        {
            frameDurations[i] += duration;
            duration = frameDurations[i];
        }
        setDuration(duration);
        start();
    }
    
    /**
     * The native id is not kept, so no native end notification is ever sent.
     */
    @Override
    public void setNativeId(long t)
    {
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // With the linear interpolator, time grows in step with the elapsed milliseconds. The loop
        // picks the first frame whose end time is not before it. With ends [100, 300, 350], time
        // 150 selects frame 1.
        int time = (int) (getDuration() * interpolatedTime);
        int i = 0;
        while (i < frameEnds.length && frameEnds[i] < time)
            i++;
        if (i != currentFrame)
        {
            currentFrame = i;
            view.setContentImage(frames[currentFrame]);
        }
    }
    
    @Override
    public void endAnimation(AnimationSet set, boolean success)
    {
        // Do nothing with view
    }

    @Override
    public boolean willChangeTransformationMatrix()
    {
        return false;
    }

    @Override
    public boolean willChangeBounds()
    {
        // Frame animation never changes bounds
        return false;
    }

    @Override
    public boolean isInvalidating()
    {
        return true;
    }

    @Override
    public int getAnimationType()
    {
        return 128;
    }
}
