/*
 * Holds the latest assembled remote screen bitmap and its header, and hands each new bitmap to a
 * listener. A listener registered after a bitmap already arrived gets that bitmap at once.
 */
package com.e1c.mobile.videocalls;

import android.graphics.Bitmap;

public class FrameHolder {
    private BitmapCallback listener;
    private FrameHeader header;
    private Bitmap bitmap;
    void setBitmap(Bitmap bitmap){
        this.bitmap=bitmap;
        if(listener!=null){
            listener.onBitmapReady(bitmap);
        }
    }
    void setHeader(FrameHeader header){
        this.header=header;
    }
    FrameHeader getHeader(){
        return header;
    }
    public void setListener(BitmapCallback callback){
        listener=callback;
        if(bitmap!=null&&listener!=null){
            listener.onBitmapReady(bitmap);
        }
    }
}
