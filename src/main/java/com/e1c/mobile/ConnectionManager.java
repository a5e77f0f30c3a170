/*
 * Keeps one process-wide active connection, over Bluetooth or a socket, in a static field and
 * hands out its streams. connect builds a connection by type and keeps the current one if it
 * equals the new one. Otherwise it closes the old one and stores the new one, but only if the new
 * one reports itself open. disconnect closes the active connection but leaves it stored, and the
 * stream getters return null while none has been stored.
 */
package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

public class ConnectionManager {
    private static Connection activeConnection;
    public static long idleTimeout;

    public interface Connection {
        void close() throws ConnectionException;

        InputStream getInputStream() throws ConnectionException;

        OutputStream getOutputStream() throws ConnectionException;

        boolean isOpen();
    }

    public static void setIdleTimeout(long timeout) {
        idleTimeout = timeout;
        // Only a non-zero timeout is passed on to BluetoothConnection; a value of 0 is just
        // stored.
        if (timeout != 0) {
            BluetoothConnection.onIdleTimeoutSet();
        }
    }

    public static boolean connect(String deviceName, String address, int port, int type) {
        Connection connection = null;
        // Type 0 is Bluetooth by device name and address, and type 1 is a socket to address and
        // port. Any other type, or a constructor that throws, returns false.
        if (type == 0) {
            try {
                connection = new BluetoothConnection(deviceName, address);
            } catch (Exception e) {
                return false;
            }
        } else if (type == 1) {
            try {
                connection = new SocketConnection(address, port);
            } catch (Exception e) {
                return false;
            }
        }
        if (connection != null) {
            try {
                if (activeConnection != null) {
                    // When the new connection equals the active one, the active one is kept and
                    // the new object is dropped without being closed.
                    if (activeConnection.equals(connection)) {
                        return true;
                    }
                    try {
                        // The old connection is closed before the new one is checked. So a new
                        // connection that is not open leaves activeConnection pointing at the
                        // closed old one.
                        activeConnection.close();
                    } catch (ConnectionException e) {
                        e.printStackTrace();
                    }
                }
                // An exception from isOpen falls through to the final return false.
                try {
                    if (!connection.isOpen()) {
                        return false;
                    }
                    activeConnection = connection;
                    return true;
                } catch (Exception e) {
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static void disconnect() throws ConnectionException {
        if (activeConnection != null) {
            activeConnection.close();
        }
    }

    public static OutputStream getOutputStream() throws ConnectionException {
        if (activeConnection == null) {
            return null;
        }
        return activeConnection.getOutputStream();
    }

    public static InputStream getInputStream() throws ConnectionException {
        if (activeConnection == null) {
            return null;
        }
        return activeConnection.getInputStream();
    }
}
