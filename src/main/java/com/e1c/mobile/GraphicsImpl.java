/*
 * Keeps freed GraphicsImpl objects on a static singly linked list threaded through next. obtain
 * pops the head, and free pushes onto the list until four are held. The pool is plain static state
 * with no locking, and releaseResources simply drops the list.
 */
package com.e1c.mobile;

import android.graphics.Canvas;

import androidx.annotation.Keep;

/**
 * Drawing context handed to native code, which paints into the wrapped canvas. Instances from
 * obtain come from a small pool and go back to it on free; fromCanvas makes one outside the pool.
 */
@Keep
public class GraphicsImpl
{
	private static final int MAX_POOL_SIZE = 4;

	private static GraphicsImpl pool;
	private static int poolSize;

	private GraphicsImpl next;

	Canvas canvas;

	private GraphicsImpl(Canvas canvas)
	{
		this.canvas = canvas;
	}

	public static GraphicsImpl obtain(Canvas canvas)
	{
		GraphicsImpl g = pool;
		if (g == null)
			return new GraphicsImpl(canvas);
		// Pops the head: its successor becomes the new head, and the reused object is unlinked and
		// given the new canvas.
		pool = g.next;
		poolSize--;
		g.next = null;
		g.canvas = canvas;
		return g;
	}

	public static GraphicsImpl fromCanvas(Canvas canvas)
	{
		return new GraphicsImpl(canvas);
	}

	/**
	 * Drops the canvas and returns the instance to the pool. It must not be used afterwards.
	 */
	public void free()
	{
		canvas = null;
		// With four already pooled, the freed object is not linked in and is left to the garbage
		// collector. Objects made by fromCanvas also join the pool here.
		if (poolSize < MAX_POOL_SIZE) {
			next = pool;
			pool = this;
			poolSize++;
		}
	}

	/**
	 * Empties the pool. Called at app exit.
	 */
	public static void releaseResources()
	{
		pool = null;
		poolSize = 0;
	}
}
