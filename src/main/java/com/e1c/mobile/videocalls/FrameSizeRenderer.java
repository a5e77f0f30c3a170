package com.e1c.mobile.videocalls;

import android.content.Context;

import com.e1c.mobile.App;
import com.e1c.mobile.UIRTCVideoRendererView;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

// Tracks the rotated size of incoming frames. Whenever it changes, updateLayout() is run on the
// parent UIRTCVideoRendererView on the UI thread.
public class FrameSizeRenderer extends SurfaceViewRenderer
{
	private Size size = new Size(0, 0);

	public FrameSizeRenderer(Context context)
	{
		super(context);
	}

	public Size getSize()
	{
		return size;
	}

	/**
	 * Zeroing makes the next frame of any nonzero size count as a change, so updateLayout() runs
	 * again.
	 */
	public void resetSize()
	{
		size.width = 0;
		size.height = 0;
	}

	@Override
	public void onFrame(VideoFrame frame)
	{
		int incomingWidth = frame.getRotatedWidth();
		int incomingHeight = frame.getRotatedHeight();
		// Rotated dimensions are compared, so turning a 640x480 frame by 90 degrees (480x640) also
		// triggers a relayout.
		if (size.width != incomingWidth || size.height != incomingHeight)
		{
			size.width = incomingWidth;
			size.height = incomingHeight;
			UIRTCVideoRendererView parentView = (UIRTCVideoRendererView) getParent();
			if (parentView != null)
			{
				App.sActivity.runOnUiThread(parentView::updateLayout);
			}
		}
		super.onFrame(frame);
	}
}
