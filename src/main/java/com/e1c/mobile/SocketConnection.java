/*
 * Wraps a plain TCP socket as a ConnectionManager.Connection: host and port are fixed at
 * construction, the stream getters return the live socket's streams, and close releases it. The
 * socket field is the only state; it is null before a successful isOpen and after close.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP counterpart of BluetoothConnection: the socket is opened in isOpen.
 */
class SocketConnection implements ConnectionManager.Connection {
    private String host;
    private int port;
    private Socket socket = null;

    public SocketConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean isOpen() {
        // isOpen connects rather than queries: each call makes a new socket, and a failed attempt
        // leaves the field as it was.
        try {
            // Blocks until connected. Any IOException makes isOpen return false.
            socket = new Socket(host, port);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void close() {
        // Closing a connection that never opened, or closing it twice, does nothing.
        if (socket == null) return;
        try {
            // Closing the socket also closes both of its streams.
            socket.close();
            // Cleared only after a successful close; if close throws, the field keeps the socket.
            socket = null;

        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Closing connection error", 6);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        // Null when isOpen has not connected or close has already run.
        if (socket == null) return null;
        try {
            return socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Error during getting OutputStream", 3);
        }
    }

    @Override
    public InputStream getInputStream() {
        if (socket == null) return null;
        try {
            return socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Error during getting InputStream", 3);
        }
    }

    @Override
    public boolean equals(Object o) {
        // The other connection's socket is not checked, so an open connection equals a closed one
        // to the same host and port.
        if (!(o instanceof SocketConnection)) return false;

        SocketConnection connection = (SocketConnection)o;

        // Two connections are equal when this one is open and they point at the same host and port.
        return socket != null && host.equals(connection.host) && port == connection.port;
    }

}
