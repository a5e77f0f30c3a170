/*
 * Wraps a native file handle as an InputStream. Each read calls NativeRead and advances a
 * Java-side position, and reset seeks the native file back to 0 and clears that position.
 * available subtracts the position from the native file size, so it stays right only while nothing
 * else moves the handle's read pointer.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import java.io.InputStream;

/**
 * Reads a file that native code opened; the handle identifies it in every native call.
 */
public class NativeFileInputStream extends InputStream
{
	private final long nativeHandle;
	/**
	 * Counts bytes read since construction or the last reset.
	 */
	private long position;

	static native int NativeRead(long nativeHandle, byte[] buffer, int offset, int length);
	static native void NativeSeek(long nativeHandle, long position);
	static native long NativeGetFileSize(long nativeHandle);

	@Keep
	NativeFileInputStream(long nativeHandle)
	{
		this.nativeHandle = nativeHandle;
	}

	@Override
	public int read()
	{
		byte[] b = new byte[1];
		// Masking with 0xff maps a byte of 0xFF to 255 rather than -1, so it is not taken for end
		// of file.
		return read(b, 0, 1) == 1 ? (b[0] & 0xff) : -1;
	}

	/**
	 * Returns -1 at the end of the file.
	 */
	@Override
	public int read(byte[] buffer, int offset, int length)
	{
		int cnt = NativeRead(nativeHandle, buffer, offset, length);
		// Only positive counts move the position, so a -1 at end of file or a 0 leaves it
		// unchanged.
		if (cnt > 0)
			position += cnt;
		return cnt;
	}

	/**
	 * Rewinds to the start of the file, so the body can be sent again.
	 */
	@Override
	public void reset()
	{
		NativeSeek(nativeHandle, 0);
		position = 0;
	}

	/**
	 * The bytes left from the current position to the end of the file.
	 */
	@Override
	public int available()
	{
		// Example: a 3 GB file read from the start reports Integer.MAX_VALUE rather than an
		// overflowed negative int.
		return (int) Math.min(Integer.MAX_VALUE, NativeGetFileSize(nativeHandle) - position);
	}
}
