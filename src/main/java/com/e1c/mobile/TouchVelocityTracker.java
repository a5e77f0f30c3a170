/*
 * Collects the movement of one gesture and turns it into a per-axis velocity: start resets the
 * buffer and sets the time the first delta is measured from, addMovement stores each delta in a
 * ring of 20 samples, and getVelocityX or getVelocityY sums the newest deltas over the time they
 * span.
 */
package com.e1c.mobile;

import android.view.ViewConfiguration;

/**
 * Estimates a fling velocity in px per second from movement deltas. Each delta covers the time
 * since the previous sample, or since start for the first one. Only samples within the last
 * HORIZON ms count, so a pause before the release gives no fling. Each axis is clamped to the
 * system's fling range: below the minimum it is 0, above the maximum it is the maximum.
 */
class TouchVelocityTracker
{
	private static final long HORIZON = 100;
	private static final int MAX_SAMPLES = 20;

	private final int minimumVelocity;
	private final int maximumVelocity;

	private final long[] times = new long[MAX_SAMPLES];
	private final float[] deltasX = new float[MAX_SAMPLES];
	private final float[] deltasY = new float[MAX_SAMPLES];
	// ring buffer: next slot to write and the number of samples held
	private int head;
	private int count;
	// time the oldest held sample is measured from
	private long startTime;

	TouchVelocityTracker(ViewConfiguration configuration)
	{
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	void start(long eventTime)
	{
		clear();
		startTime = eventTime;
	}

	void addMovement(long eventTime, float dx, float dy)
	{
		// Once the ring is full, the oldest remaining sample was measured from the one being
		// overwritten, so that sample's time becomes the new start.
		if (count == MAX_SAMPLES)
			startTime = times[head]; // the overwritten sample becomes the reference
		else
			count++;
		times[head] = eventTime;
		deltasX[head] = dx;
		deltasY[head] = dy;
		head = (head + 1) % MAX_SAMPLES;
	}

	float getVelocityX()
	{
		return computeVelocity(deltasX);
	}

	float getVelocityY()
	{
		return computeVelocity(deltasY);
	}

	void clear()
	{
		// The arrays are not zeroed; count alone limits what computeVelocity reads.
		head = 0;
		count = 0;
	}

	private float computeVelocity(float[] deltas)
	{
		if (count == 0)
			return 0;
		int last = (head - 1 + MAX_SAMPLES) % MAX_SAMPLES;
		long endTime = times[last];
		long fromTime = endTime;
		float sum = 0;
		// Walks back from the newest sample until the window reaches HORIZON.
		for (int i = 0; i < count && endTime - fromTime < HORIZON; i++) {
			// The sample that pushes the window past HORIZON is still summed, so the span can
			// exceed 100 ms. Example: start at 0 and moves of 10 px at 10, 20 and 30 ms give 30 px
			// over 30 ms, so 1000 px/s; a lone 1 px move at 200 ms after one at 10 ms gives 1 px
			// over 190 ms, about 5.3 px/s.
			int k = (last - i + MAX_SAMPLES) % MAX_SAMPLES;
			sum += deltas[k];
			fromTime = i + 1 < count ? times[(k - 1 + MAX_SAMPLES) % MAX_SAMPLES] : startTime;
		}
		// Guards the division when the samples share one timestamp or the span runs backwards.
		if (endTime <= fromTime)
			return 0;
		float velocity = sum * 1000f / (endTime - fromTime);
		if (Math.abs(velocity) < minimumVelocity)
			return 0;
		return Math.max(-maximumVelocity, Math.min(maximumVelocity, velocity));
	}
}
