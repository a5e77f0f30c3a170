/*
 * Wraps a native file handle as an OutputStream whose every call goes straight to a native
 * function. Unlike the input stream, it keeps no position of its own, so seek and getFileSize work
 * only on native state.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import java.io.OutputStream;

/**
 * Writes to a file that native code opened; the handle identifies it in every native call.
 */
public class NativeFileOutputStream extends OutputStream
{
	private final long nativeHandle;

	static native void NativeWrite(long nativeHandle, byte[] buffer, int offset, int length);
	static native void NativeFlush(long nativeHandle);
	static native void NativeSeek(long nativeHandle, long position);
	static native long NativeGetFileSize(long nativeHandle);

	@Keep
	NativeFileOutputStream(long nativeHandle)
	{
		this.nativeHandle = nativeHandle;
	}

	@Override
	public void write(int b)
	{
		// Only the low eight bits of b are written, as OutputStream requires.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] buffer, int offset, int length)
	{
		// Each call, single bytes included, is one native call with no buffering in Java.
		NativeWrite(nativeHandle, buffer, offset, length);
	}

	@Override
	public void flush()
	{
		NativeFlush(nativeHandle);
	}

	/**
	 * The next write goes to this offset from the start of the file.
	 */
	void seek(long position)
	{
		NativeSeek(nativeHandle, position);
	}

	long getFileSize()
	{
		return NativeGetFileSize(nativeHandle);
	}
}
