/*
 * Finds and opens Bluetooth printers for the connection manager. startDiscovery registers a shared
 * receiver and starts an adapter scan. The receiver reports each found device of the imaging major
 * class to native code, together with the manager's idle timeout, and unregisters itself when the
 * scan finishes. A static searching flag allows only one scan at a time. An instance holds a
 * device address: isOpen turns the adapter on if needed, then blocks while it connects an RFCOMM
 * socket to the serial port profile service, and the streams are then available until close.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class BluetoothConnection implements ConnectionManager.Connection {
    /**
     * Shared default adapter; it is null on a device with no Bluetooth, which startDiscovery
     * reports as error code 1.
     */
    private static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private String address;
    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    /**
     * Guards against a second concurrent search. It is set in startDiscovery and cleared when
     * ACTION_DISCOVERY_FINISHED arrives or the search fails to start.
     */
    private static boolean searching = false;

    public static void initialize() {
    }

    /**
     * ConnectionManager.idleTimeout is read when a printer is found, so nothing is kept here.
     */
    public static void onIdleTimeoutSet() {
    }
    


    private static native void nativeOnPrinterFound(final String displayName,final String address,final long idleTimeout);

    static private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device
                        = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Only devices whose major class is IMAGING are reported; all other devices found
                // in the scan are skipped.
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                    String displayName = device.getName();
                    String address = device.getAddress();
                    nativeOnPrinterFound(displayName, address, ConnectionManager.idleTimeout);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The scan is over, so the receiver is removed and the flag is cleared, which lets
                // the next startDiscovery run.
                App.sActivity.unregisterReceiver(discoveryReceiver);
                searching = false;
            }
        }
    };

    /**
     * Error codes thrown: 1 for no adapter, an adapter that stays off, or a missing permission; 2
     * when a search is already running.
     */
    public static void startDiscovery() {
        if (adapter == null) throw new ConnectionException("BluetoothAdapter is null", 1);

        if (!searching) {
            try {
                // If the adapter is off, requestEnable blocks until the lock is released; the
                // second check throws code 1 if the adapter is still off.
                if (!adapter.isEnabled()) {
                    requestEnable();
                }

                if (!adapter.isEnabled()) {
                    throw new ConnectionException("BluetoothAdapter is null", 1);
                }
                // The flag is set before the receiver is registered, so a second call throws code
                // 2 while this scan runs.
                searching = true;

                // Any discovery already in progress is cancelled before this one is started.
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                App.sActivity.registerReceiver(discoveryReceiver, filter);

                adapter.startDiscovery();

            } catch (SecurityException e) {
                e.printStackTrace();
                // The search did not start: the flag is cleared and the receiver, if registered,
                // removed, so a later search can run.
                searching = false;
                try {
                    App.sActivity.unregisterReceiver(discoveryReceiver);
                } catch (IllegalArgumentException notRegistered) {
                }
                throw new ConnectionException("Need BLUETOOTH permission", 1);
            }
        } else {
            throw new ConnectionException("Search already running", 2);
        }
    }

    /**
     * The lock is armed on the calling thread before the system enable prompt (request code 2000)
     * is posted to the UI thread, and await then blocks the caller. If no activity can handle the
     * intent, the lock is released at once so the caller does not wait.
     */
    private static void requestEnable() {

        final App.ActivityLock lock = App.sALock;
        lock.arm();
        App.sActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent btEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    App.sActivity.startActivityForResult(btEnableIntent, 2000);
                } catch (ActivityNotFoundException e) {
                    App.sALock.release();
                }
            }
        });

        lock.await();
    }

    /**
     * The name is not stored; only the address identifies the device.
     */
    public BluetoothConnection(String name, String address) {
        this.address = address;
    }

    @Override
    public boolean isOpen() {
        try {
            
        	if (!adapter.isEnabled()) {
                requestEnable();
            }
        
            // Returns false, rather than throwing, when the adapter stays off or the permission is
            // missing.
            if (!adapter.isEnabled()) return false;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }

        try {
            // getRemoteDevice builds a device object from the stored address without contacting
            // the device.
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

            if (device == null) return false;

            // Standard serial port profile UUID, used to open an RFCOMM channel to the printer.
            String sppId = "00001101-0000-1000-8000-00805F9B34FB";
            UUID uuid = UUID.fromString(sppId);

            socket = device.createRfcommSocketToServiceRecord(uuid);

            // Blocks until connected. Any IOException closes the socket and makes isOpen return
            // false.
            socket.connect();

        } catch (IOException e) {
            e.printStackTrace();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public void close() {
        // Closing with no open socket does nothing. The socket field is cleared only after all
        // three closes succeed; otherwise error code 6 is thrown and the field keeps the socket.
        if (socket == null) return;
        try {
            socket.getOutputStream().close();
            socket.getInputStream().close();
            socket.close();
            socket = null;

        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException("Closing connection error", 6);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        // Both stream getters return null before isOpen succeeds or after close, and throw code 3
        // if the socket cannot supply the stream.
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
        if (!(o instanceof  BluetoothConnection)) return false;

        BluetoothConnection connection = (BluetoothConnection)o;

        // Two connections are equal when this one is open and they point at the same device address.
        return socket != null && address.equals(connection.address);
    }

}
