/*
 * Only a holder for the PrintDriver interface, which a printer language driver implements to send
 * images over a connection's output and input streams.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

public class PrintToolsImpl {

    /**
     * A printer language driver: open, one printImage per image, then printLabel or finish.
     */
    public interface PrintDriver {
        void open(int id, OutputStream outputStream, InputStream inputStream) throws ConnectionException;

        void finish() throws ConnectionException;

        void printImage(Bitmap bitmap);

        void printLabel() throws ConnectionException;
    }
}
