/*
 * Wraps a TLS client socket behind blocking calls, where each public operation hands its work to
 * another thread and waits for it. Connect runs ConnectTask on an AsyncTask and waits with get().
 * ReadBytes and SendBytes share the single buffer object with ReadThread and WriteThread, which
 * report their result back through buffer.length. Disconnect closes the streams and socket on a
 * CloseThread without waiting.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import androidx.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Simple and primitive socket class - wrapper for SSL socket
 */
class SimpleSSLSocket {
	private final Buffer buffer = new Buffer(); 
	private String host;
	private int port;
	private SSLSocket socket;
	private OutputStream outputStream;
	private InputStream inputStream;
	
	private class Buffer {
		public byte[] data;
		public int length;
	}
	
	@Keep
	public SimpleSSLSocket()
	{
	}
	
	@Keep
	public boolean Connect(String host, int port) {
		this.host = host;
		this.port = port;
		try {
			ConnectTask task = new ConnectTask();
			task.execute();
			// Connect blocks here; success is judged only by whether ConnectTask set both streams,
			// since its exceptions are caught inside it.
			task.get(); // Wait it is executed
			
			return (outputStream != null) && (inputStream != null);
		}
		catch (Exception ex) 
		{
		}
		return false;
	}
	
	@Keep
	public void Disconnect()
	{
		new CloseThread().start();
	}
	
	@Keep
	public int ReadBytes(byte[] data, int length)
	{
		if (isReadable())
		{
			// The caller holds the buffer lock while starting ReadThread, so the thread cannot
			// enter its own synchronized block until wait() releases the lock, and its notify
			// cannot arrive before the wait. Returns the bytes read, or -1 on end of stream or
			// error.
			synchronized (buffer)
			{
				buffer.length = length;
				buffer.data = data;
				new ReadThread().start();
				try
				{
					buffer.wait();
				}
				catch (InterruptedException ie) {}
				return buffer.length;
			}
		}
		return -1;
	}
	
	@Keep
	public int SendBytes(byte[] data, int length)
	{
		if (isWritable())
		{
			synchronized (buffer)
			{
				buffer.length = length;
				// The data is cloned before the write thread uses it. Returns length on success
				// and -1 if the write throws.
				buffer.data = data.clone();
				new WriteThread().start();
				try
				{
					buffer.wait();
				}
				catch (InterruptedException ie) {}
				return buffer.length;
			}
		}
		return -1;
	}
	
	@Keep
	public boolean isReadable() 
	{
		return (inputStream != null);
	}
	
	@Keep
	public boolean isWritable() 
	{
		return (outputStream != null);
	}
	
	/**
	 * Helper class does connection
	 */
	@SuppressLint("StaticFieldLeak") 
	private class ConnectTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... nothing) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null arguments select the default key and trust managers. The TLS socket is
                // layered over a plain Socket and closes it when closed. After the handshake the
                // default hostname verifier must accept the host; otherwise the socket is closed,
                // the thrown exception is caught below, and both streams stay null.
                context.init(null, null, null);
				socket = (SSLSocket) context.getSocketFactory().createSocket(
					new Socket(host, port), host, port, true);
				socket.startHandshake();
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession()))
				{
					socket.close();
					socket = null;
					throw new SSLPeerUnverifiedException("Host name does not match certificate: " + host);
				}
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
            }
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
            return null;
        }
    };
	
	/**
	 * Helper class reads data to buffer
	 */
	private class ReadThread extends Thread {
		@Override
		public void run()
		{
			super.run();
			synchronized (buffer)
			{
				int length = buffer.length;
				// Preset to -1 so a read that throws reports failure.
				buffer.length = -1;
				try
				{
					buffer.length = inputStream.read(buffer.data, 0, length);
				}
				catch (Exception ioe) { }
				buffer.notify();
			}
		}
	}
	
	/**
	 * Helper class writes data from buffer
	 */
	private class WriteThread extends Thread {
		@Override
		public void run()
		{
			super.run();
			synchronized (buffer)
			{
				try
				{
					outputStream.write(buffer.data, 0, buffer.length);
				}
				catch (Exception ioe) { buffer.length = -1; }
				buffer.notify();
			}
		}
	}
	
	/**
	 * Helper class close connection
	 */
	private class CloseThread extends Thread {
		@Override
		public void run()
		{
			super.run();
			if (outputStream != null)
			{
				try 
				{
					outputStream.close();
				}
				catch (IOException ioe) { }
				outputStream = null;
			}
			if (inputStream != null)
			{
				try 
				{
					inputStream.close();
				}
				catch (IOException ioe) { }
				inputStream = null;
			}
			if (socket != null)
			{
				try 
				{
					socket.close();
				}
				catch (IOException ioe) { }
				socket = null;
			}
		}
	}
}
