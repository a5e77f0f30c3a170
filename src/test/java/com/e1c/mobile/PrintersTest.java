package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import printing.ShadowPdfDocument;
import printing.ShadowPrintManager;

/** Printers: the connection manager over Bluetooth and TCP, discovery, ZPL labels and system printing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfDocument.class, ShadowPrintManager.class})
public class PrintersTest extends AppRun {
    final List<Closeable> servers = new ArrayList<>();
    BluetoothAdapter adapter;

    @Before
    public void bluetooth() {
        App.sActivity = Robolectric.buildActivity(App.class).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ReflectionHelpers.setStaticField(BluetoothConnection.class, "adapter", adapter = BluetoothAdapter.getDefaultAdapter()); // under this test's shadows
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void reset() throws IOException {
        for (Closeable c : servers)
            c.close();
        ReflectionHelpers.setStaticField(ConnectionManager.class, "activeConnection", null);
        ReflectionHelpers.setStaticField(BluetoothConnection.class, "searching", false);
        ConnectionManager.idleTimeout = 0;
    }

    /** A TCP printer on 127.0.0.1: records what it receives and answers each "~HS" with the next of replies. */
    ServerSocket printer(ByteArrayOutputStream received, AtomicInteger accepts, String... replies) throws IOException {
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        servers.add(ss);
        Thread t = new Thread(() -> {
            int answered = 0;
            while (!ss.isClosed())
                try (Socket s = ss.accept()) {
                    accepts.incrementAndGet();
                    for (int b; (b = s.getInputStream().read()) >= 0; ) {
                        synchronized (received) {
                            received.write(b);
                        }
                        if (received.toString().endsWith("~HS") && answered < replies.length)
                            s.getOutputStream().write(replies[answered++].getBytes(StandardCharsets.US_ASCII));
                        else if (received.toString().endsWith("^XZ") && replies.length == 0)
                            s.getOutputStream().write("OK".getBytes());
                    }
                } catch (IOException ignored) {
                }
        });
        t.setDaemon(true);
        t.start();
        return ss;
    }

    /** The 82-byte ~HS reply: three STX...ETX CR LF strings; paper out at 5, ribbon out at 45. */
    static String status(boolean paperOut) {
        return "\u0002001," + (paperOut ? 1 : 0) + ",0,0100,000,0,0,0,000,0,0,0\u0003\r\n"
                + "\u0002000,0,0,0,1,2,4,0,00000000,1,000\u0003\r\n" + "\u00021234,0\u0003\r\n";
    }

    static boolean await(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++)
            Thread.sleep(20);
        return c.getAsBoolean();
    }

    @Test
    public void connectionManagerKeepsOrReplacesTheConnection() throws Exception {
        ConnectionManager.setIdleTimeout(5000);
        assertEquals(5000, ConnectionManager.idleTimeout);
        ByteArrayOutputStream first = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
        AtomicInteger accepts = new AtomicInteger();
        int p1 = printer(first, accepts).getLocalPort(), p2 = printer(second, accepts).getLocalPort();
        assertTrue(ConnectionManager.connect("printer", "127.0.0.1", p1, 1));
        ConnectionManager.getOutputStream().write("^XA^FDHello^FS^XZ".getBytes());
        byte[] ok = new byte[2];
        assertEquals(2, ConnectionManager.getInputStream().read(ok));
        assertEquals("OK", new String(ok));
        assertTrue(ConnectionManager.connect("printer", "127.0.0.1", p1, 1));
        assertTrue(ConnectionManager.connect("printer", "127.0.0.1", p2, 1));
        ConnectionManager.getOutputStream().write("^XA^XZ".getBytes());
        assertTrue(await(() -> second.toString().equals("^XA^XZ")));
        assertEquals(2, accepts.get());
        assertEquals("^XA^FDHello^FS^XZ", first.toString());
        ConnectionManager.disconnect();
        assertFalse(ConnectionManager.connect("printer", "127.0.0.1", p2, 2));
        // after a disconnect the same printer gets a live link again
        assertTrue(ConnectionManager.connect("printer", "127.0.0.1", p2, 1));
        ConnectionManager.getOutputStream().write("~HS".getBytes());
        assertTrue(await(() -> second.toString().equals("^XA^XZ~HS")));

        // Bluetooth: the address comes second; the same printer keeps its link
        assertTrue(ConnectionManager.connect("ZD420", "AA:BB:CC:DD:EE:FF", 0, 0));
        OutputStream out = ConnectionManager.getOutputStream();
        out.write("^XA^XZ".getBytes());
        android.bluetooth.BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ConnectionManager.class, "activeConnection"), "socket");
        byte[] sent = new byte[6];
        assertEquals(6, shadowOf(socket).getOutputStreamSink().read(sent));
        assertEquals("^XA^XZ", new String(sent));
        assertTrue(ConnectionManager.connect("ZD420", "AA:BB:CC:DD:EE:FF", 0, 0));
        assertSame(out, ConnectionManager.getOutputStream());
        ConnectionManager.disconnect();
        ShadowBluetoothDevice.reset(); // Robolectric hands out one socket; a device makes a new one each time
        assertTrue(ConnectionManager.connect("ZD420", "AA:BB:CC:DD:EE:FF", 0, 0));
        ConnectionManager.getOutputStream().write("~HS".getBytes());
        socket = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ConnectionManager.class, "activeConnection"), "socket");
        assertEquals(3, shadowOf(socket).getOutputStreamSink().read(sent));
        assertFalse(ConnectionManager.connect("AA:BB:CC:DD:EE:FF", "ZD420", 0, 0));
    }

    @Test
    public void discoveryReportsPrintersAfterTheEnableRequest() throws Exception {
        ConnectionManager.setIdleTimeout(15000);
        shadowOf(adapter).setEnabled(false);
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread search = new Thread(() -> BluetoothConnection.startDiscovery());
        search.start();
        assertTrue(waitFor(() -> shadowOf(App.sActivity).peekNextStartedActivityForResult() != null));
        Intent request = shadowOf(App.sActivity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(App.sActivity).receiveResult(request, Activity.RESULT_OK, null);
        search.join(5000);
        assertFalse(search.isAlive());
        try {
            BluetoothConnection.startDiscovery();
            fail();
        } catch (ConnectionException e) {
            assertEquals(2, e.getCode());
        }
        String[][] devices = {{"00:11:22:33:44:55", "ZD420", "1664"}, {"00:11:22:33:44:66", "Phone", "524"}};
        for (String[] d : devices) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(d[0]);
            shadowOf(device).setName(d[1]);
            shadowOf(device).setBluetoothClass(new BluetoothClass(Integer.parseInt(d[2])));
            App.sActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        App.sActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("[BluetoothConnection.nativeOnPrinterFound(\"ZD420\", \"00:11:22:33:44:55\", 15000)]", NativeCore.calls().toString());

        // declined: the adapter stays off
        shadowOf(adapter).setEnabled(false);
        search = new Thread(() -> {
            try {
                BluetoothConnection.startDiscovery();
            } catch (Exception e) {
                failure.set(e);
            }
        });
        search.start();
        assertTrue(waitFor(() -> shadowOf(App.sActivity).peekNextStartedActivityForResult() != null));
        shadowOf(App.sActivity).receiveResult(shadowOf(App.sActivity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        search.join(5000);
        assertEquals(1, ((ConnectionException) failure.get()).getCode());
    }

    /** Discovery refused, as without the scan permission. */
    @Implements(BluetoothAdapter.class)
    public static class ScanDenied extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            throw new SecurityException("BLUETOOTH_SCAN");
        }
    }

    @Test
    @Config(shadows = ScanDenied.class)
    public void refusedDiscoveryCanBeAskedAgain() {
        for (int i = 0; i < 2; i++)
            try {
                BluetoothConnection.startDiscovery();
                fail();
            } catch (ConnectionException e) {
                assertEquals(1, e.getCode());
            }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    static Bitmap image(int width, int height, int darkPixels) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < darkPixels; x++)
            b.setPixel(x, 0, Color.BLACK);
        return b;
    }

    @Test
    public void zplLabelIsSentToThePrinter() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int port = printer(received, new AtomicInteger(), status(false), status(false), status(true)).getLocalPort();
        assertTrue(ConnectionManager.connect("ZD420", "127.0.0.1", port, 1));
        PrinterDriverZPL zpl = new PrinterDriverZPL();
        zpl.open(0, ConnectionManager.getOutputStream(), ConnectionManager.getInputStream());
        zpl.printImage(image(16, 2, 8));
        zpl.printImage(image(8, 1, 1));
        zpl.finish();
        String expected = "~HS~DGRIMAGE1.GRF,4,2,FF000000\n~DGRIMAGE2.GRF,1,1,80\n^XA^MNN^LL3^LH0,0^JUS^XZ"
                + "^XA^POI^FO0,0^XGRIMAGE1.GRF,1,1^FS^FO0,2^XGRIMAGE2.GRF,1,1^FS^XZ^XA^IDR:RIMAGE1.GRF^FS^IDR:RIMAGE2.GRF^FS^XZ~HS";
        assertTrue(await(() -> received.toString().length() >= expected.length()));
        assertEquals(expected, received.toString());
        assertEquals("[2, 16]", List.of(NativeCore.calls("PrinterDriverZPL.encodeBitmapToGRF").get(0).arg(1),
                NativeCore.calls("PrinterDriverZPL.encodeBitmapToGRF").get(0).arg(2)).toString());
        try {
            new PrinterDriverZPL().open(0, ConnectionManager.getOutputStream(), ConnectionManager.getInputStream());
            fail();
        } catch (ConnectionException e) {
            assertEquals("Out of paper 5", e.getMessage() + " " + e.getCode());
        }
        try {
            new PrinterDriverZPL().open(0, null, null);
            fail();
        } catch (ConnectionException e) {
            assertEquals(4, e.getCode());
        }
    }

    @Test
    public void systemPrintingDrawsThePagesAsked() throws Exception {
        App.sActivity = Robolectric.buildActivity(App.class).get();
        NativeCore.answer("MobilePrintDocumentAdapter.nativeOnPaginatePage", a -> (long) a[5] == 55 ? 4 : 0);
        List<String> drawn = new ArrayList<>();
        NativeCore.answer("MobilePrintDocumentAdapter.nativeOnDrawPage",
                a -> drawn.add(a[1] + ":" + ((GraphicsImpl) a[0]).canvas.getWidth()));
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(new PrintAttributes.Margins(250, 250, 250, 250)).build();
        List<String> events = new ArrayList<>();
        PrintDocumentAdapter.LayoutResultCallback layout = new PrintDocumentAdapter.LayoutResultCallback() {
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                events.add("pages " + info.getPageCount());
            }

            public void onLayoutFailed(CharSequence error) {
                events.add("failed " + error);
            }
        };
        File pdf = File.createTempFile("print", ".pdf");
        for (long h : new long[] {55, 56}) {
            MobilePrintDocumentAdapter.doPrint(h, false, true);
            PrintDocumentAdapter adapter = ShadowPrintManager.adapter;
            assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, ShadowPrintManager.attributes.getColorMode());
            adapter.onStart();
            adapter.onLayout(null, a4, new CancellationSignal(), layout, new Bundle());
            if (h == 55) // two writes after one layout, as a preview asks for other pages
                for (PageRange[] asked : new PageRange[][] {{new PageRange(1, 1)}, {new PageRange(0, 0), new PageRange(2, 3)}})
                    adapter.onWrite(asked,
                        ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE),
                        new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                            public void onWriteFinished(PageRange[] pages) {
                                events.add("written " + pages.length);
                            }
                        });
            adapter.onFinish();
            adapter.onFinish();
        }
        assertEquals("[595, 841, 18, 18, 72, 55]", List.of(NativeCore.calls("MobilePrintDocumentAdapter.nativeOnPaginatePage").get(0).args).toString());
        assertEquals(List.of("pages 4", "written 1", "written 2", "failed Page count calculation failed."), events);
        assertEquals(List.of("2:595", "1:595", "3:595", "4:595"), drawn);
        String written = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(written, written.startsWith("%PDF") && written.contains("/Count 3"));
        assertEquals(2, NativeCore.calls("MobilePrintDocumentAdapter.nativeOnComplete").size());
    }
}
