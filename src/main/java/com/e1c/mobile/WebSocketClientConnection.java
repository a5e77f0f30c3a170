/*
 * Bridges a Java-WebSocket client to native code identified by the nativeWebSocket handle. Native
 * code calls the static connect factory, which builds the client, adds a TLS socket for wss URLs
 * and starts the connection. Library callbacks then forward open, text, binary, close and error
 * events to the static native methods with that handle. close zeroes the handle under closeLock
 * before closing, so a later onClose does not reach native code, and send turns not-connected
 * exceptions into native close or error events.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

class WebSocketClientConnection extends WebSocketClient
{
	private long nativeWebSocket;
	
	/**
	 * Shared by close and onClose, so the handle cannot be cleared between onClose's check and its
	 * native call.
	 */
	final Object closeLock = new Object(); 

	@Keep
	private WebSocketClientConnection(URI uri, long nativeWebSocket)
	{
		super(uri);
		this.nativeWebSocket = nativeWebSocket;

		Utils.logDebug(this + ".ctor() mNativeWebSocket = " + Long.toHexString(this.nativeWebSocket));
	}

	@Keep
	public static WebSocketClientConnection connect(String url, long nativeWebSocket)
	{
		try
		{
			WebSocketClientConnection connection
				= new WebSocketClientConnection(new URI(url), nativeWebSocket);
			// Zero turns off the library's lost-connection ping checks.
			connection.setConnectionLostTimeout(0);

			if (url.startsWith("wss"))
			{
				// Initializing with a null KeyStore gives the platform's default trust anchors.
				TrustManagerFactory trustManagerFactory =
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);

				TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, trustManagers, null);

				Socket socket = context.getSocketFactory().createSocket();

				((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
				socket.setTcpNoDelay(false);

				connection.setSocket(socket);
			}

			// connect starts the library's connection thread and returns at once; the open or the
			// failure arrives later through onOpen or onError.
			connection.connect();
			return connection;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Any failure, such as a malformed URL or a TLS setup error, yields null for the native
		// caller.
		return null;
	}

	@Override
	public void onOpen(ServerHandshake handshakedata)
	{
		NativeOnWebSocketOnOpenEvent(nativeWebSocket);
	}

	@Override
	public void onMessage(String message)
	{
		NativeOnWebSocketOnMessageEvent(nativeWebSocket, message);
	}

	@Override public void onMessage(ByteBuffer message)
	{
		// Passes the buffer's whole backing array.
		NativeOnWebSocketOnBinaryMessageEvent(nativeWebSocket, message.array());
	}

	@Override
	public void onClose(int code, String message, boolean remote)
	{
		Utils.logDebug(this + ".onClose() mNativeWebSocket = " + Long.toHexString(this.nativeWebSocket) + ", message = " + message);

		synchronized(closeLock) {

			// After close has run, the handle is 0 and the event is dropped.
			if (this.nativeWebSocket != 0)
				NativeOnWebSocketClose(this.nativeWebSocket, message);
		}
	}

	@Override
	public void onError(Exception e)
	{
		Utils.logDebug(this + ".onError() mNativeMsgQueue = " + Long.toHexString(nativeWebSocket) + ", error = " + e.getMessage());
		NativeOnWebSocketError(nativeWebSocket, e.getMessage());
	}

	@Override
	@Keep
	public void close()
	{
		Utils.logDebug(this + ".detach() mNativeWebSocket = " + Long.toHexString(nativeWebSocket));

		synchronized(closeLock) {
			// Detaches from native first, so onClose does not forward the callbacks that the close
			// below triggers.
			nativeWebSocket = 0;
		}

		if (!isClosed())
			super.close();
	}

	@Override
	@Keep
	public void send(String text)
	{
		try {
			super.send(text);
		}
		catch (NotYetConnectedException ex)
		{
			// A send before the connection opens is reported to native as a close, while the
			// library's not-connected exception is reported as an error.
			NativeOnWebSocketClose(nativeWebSocket, ex.getMessage());
		}
		catch (WebsocketNotConnectedException ex)
		{
			NativeOnWebSocketError(nativeWebSocket, ex.getMessage());
		}
	}

	@Override
	@Keep
	public void send(byte[] data)
	{
		try {
			super.send(data);
		}
		catch (NotYetConnectedException ex)
		{
			NativeOnWebSocketClose(nativeWebSocket, ex.getMessage());
		}
		catch (WebsocketNotConnectedException ex)
		{
			NativeOnWebSocketError(nativeWebSocket, ex.getMessage());
		}
	}

	static native void NativeOnWebSocketOnOpenEvent(long nativeWebSocket);

	static native void NativeOnWebSocketOnMessageEvent(long nativeWebSocket, String message);

	static native void NativeOnWebSocketOnBinaryMessageEvent(long nativeWebSocket, byte[] message);

	static native void NativeOnWebSocketClose(long nativeWebSocket, String message);

	static native void NativeOnWebSocketError(long nativeWebSocket, String message);
}
