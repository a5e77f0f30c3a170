/*
 * Shared contract of these animations: native id, end handling, type code and invalidation flag.
 */
package com.e1c.mobile.anim;

interface NativeAnimation
{
    void setNativeId(long t);
    void endAnimation(AnimationSet set, boolean success);
    public int getAnimationType();
    public boolean isInvalidating();
}
