/*
 * Drives a ZPL label printer over a pair of streams. Each bitmap given to printImage is encoded
 * natively to GRF, hex-encoded and downloaded to printer memory as a numbered image, and its
 * height is recorded. printLabel then sends a configuration format that sets the label length to
 * the sum of those heights, followed by a format that stacks the stored images top to bottom, and
 * then deletes them. open and finish query printer status through checkStatus, which sends ~HS and
 * blocks until a ResponseReader thread has read the reply or given up. open must run first because
 * it creates the image list.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrinterDriverZPL implements PrintToolsImpl.PrintDriver {

    private OutputStream                         outputStream             = null;
    private InputStream                             inputStream         = null;
    private byte[]                                    response            = null;
    /**
     * Image names paired with their heights in rows, in download order; the list also drives the
     * numbering of new image names.
     */
    private ArrayList<Pair<String, Integer>>        images;
    /**
     * Static, so every instance shares one monitor for the checkStatus and ResponseReader
     * handshake.
     */
    private static Object lock = new Object();
    
    public PrinterDriverZPL() {
        
    }

    @Override
    public void open(int id, OutputStream outputStream, InputStream inputStream) throws ConnectionException {
    	this.outputStream = outputStream;
		this.inputStream = inputStream;
        
        if(this.outputStream != null) {
	        images = new ArrayList<Pair<String, Integer>>();
	        
	        checkStatus();
        } else {
            throw new ConnectionException("Output Stream is null", 4);
        }
    }

    @Override
    public void finish() throws ConnectionException {
        if(outputStream != null) {
            printLabel();
            // printLabel has already cleared the list, so this normally returns at once.
            deleteStoredImages();
            checkStatus();
            
            try {
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                throw new ConnectionException("Error during writing bytes", 4);
            }
        } else {
            throw new ConnectionException("Output Stream is null", 4);
        }
    }
    
    @Override
    @SuppressLint("DefaultLocale")
    public void printImage(Bitmap bitmap) {
    	if(outputStream != null) {
	        int pixels[] = new int[bitmap.getWidth() * bitmap.getHeight()];
	        
	        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	        
	        byte[] buffer = encodeBitmapToGRF(pixels, bitmap.getHeight(), bitmap.getWidth());
	        
	        String grHex = toHex(buffer);
	        
	        // Integer division gives the GRF row width, e.g. a 2400-byte buffer for 300 rows gives
	        // 8 bytes per row.
	        int bytesPerLine = buffer.length / bitmap.getHeight();
	        
	        // Numbering follows the list size, so the first image is IMAGE1.GRF and it restarts at
	        // IMAGE1.GRF after the list is cleared.
	        String grfImageId = "IMAGE" + (images.size() + 1) + ".GRF";
	        
	        images.add(new Pair<String, Integer>(grfImageId, bitmap.getHeight()));

	        // Produces e.g. ~DGRIMAGE1.GRF,2400,8, followed by 4800 hex characters, i.e. total
	        // bytes, bytes per row, then the data.
	        String download = String.format("~DG%s%s,%d,%d,%s\n", "R",
	            grfImageId,
	            buffer.length,
	            bytesPerLine,
	            grHex);
	        
	        writeCommand(download);
    	} else {
    	    throw new ConnectionException("Output Stream is null", 4);
    	}
    }

    @Override
    public void printLabel() throws ConnectionException {
        int                          labelHeight = 0;
        
        for (Pair<String, Integer> image : images) {
            labelHeight += image.second;
        }

        // Two images of 200 and 150 rows give ^LL350, so the label is exactly as tall as the
        // stack.
        configureLabel(labelHeight);

        int offset = 0;
        
        writeCommand("^XA");
        writeCommand(String.format("^PO%s", "I"));
        
        for (Pair<String, Integer> image : images) {
            // Each image is placed at the running y offset, so the second of the images above
            // lands at ^FO0,200.
            writeCommand(String.format("^FO%d,%d", 0, offset));
            writeCommand(String.format("^XG%s%s,%d,%d", "R", image.first, 1, 1));
            writeCommand("^FS");
            
            offset += image.second;
        }
        writeCommand("^XZ");
        
        deleteStoredImages();
    }

    private void configureLabel(int height) throws ConnectionException {
        // Configuration goes in its own format ahead of the print format, so it applies before the
        // images are recalled.
        writeCommand("^XA");
        writeCommand(String.format("^MN%s", "N"));
        writeCommand(String.format("^LL%d", height));
        writeCommand(String.format("^LH%d,%d", 0, 0));
        
        writeCommand(String.format("^JU%s", "S")); // Save configuration
        
        writeCommand("^XZ");
    }

    private void writeCommand(String command) throws ConnectionException {
        try {
            // Uses the platform default charset; the commands written here are plain ASCII.
            outputStream.write(command.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            
            throw new ConnectionException("Error during writing bytes", 4);
        }
    }
    
    private void checkStatus() {
        writeCommand("~HS");
        
        // The reader is started while holding the lock so its notify cannot arrive before wait
        synchronized(lock) {
			// Cleared so a reply from an earlier check is never reused; if the reader times out it
			// stays null and the conversion below fails.
			response = null;
	        
        	new ResponseReader(82, 1000).start();
	        
        	try {
				// No timeout here; the reader notifies on both its normal and exception paths.
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
        String responseStr  = "";
        
        try {
			responseStr = new String(response, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
            
            throw new ConnectionException("Error during reading bytes", 4);
		} catch (NullPointerException e) {
			e.printStackTrace();
            
            throw new ConnectionException("Error during reading bytes", 4);
		}
        
        // The reply must be at least 46 characters long, since positions 5 and 45 are read; the
        // reader fills the whole 82-byte reply (three strings, each ending in ETX CR LF).
        if(Character.getNumericValue(responseStr.charAt(5)) == 1 || Character.getNumericValue(responseStr.charAt(45)) == 1) { //Printer is out of paper
			
			throw new ConnectionException("Out of paper", 5);
		}
    }
    
    /**
     * Polls available() every 10 ms up to maxWait times (1000 polls, roughly 10 seconds), then
     * reads one byte at a time until byteCount bytes are collected.
     */
    public class ResponseReader extends Thread {
		private int byteCount;
		private int maxWait;
		
		public ResponseReader(int bytes, int wait) {
			byteCount = bytes;
			maxWait = wait;
		}
		
		@Override
		public void run() {
			byte[] buffer = new byte[byteCount];
			int i = 0;
			
			try {
				int counter     = 0;
				
				while(inputStream.available() == 0) {
		        	if(counter < maxWait) {
		        		counter++;
		        		
		        		Thread.sleep(10);
		        	} else {		        		
		        		break;
		        	}
		        }
				
				// If nothing arrived, response is left null and the waiter is still notified.
				if(inputStream.available() != 0) {
					while(true) {
						byte[] b = new byte[1];
						
	                    inputStream.read(b, 0, b.length);
						
						buffer[i++] = b[0];
						
						if(i == byteCount) {
							break;
						}
					}
					
					response = buffer.clone();
				}
				
				synchronized(lock) {
					lock.notify();
				}
		    } catch (Exception e) {
				e.printStackTrace();
				
	        	synchronized(lock) {
					lock.notify();
				}
			}
		}
	}
    
    private String toHex(byte[] buffer) {
        char[] chars = new char[buffer.length * 2];
        for (int i = 0; i < buffer.length; i++) {
            // Masking turns a signed byte into 0 to 255, e.g. -1 becomes 255, which is written as
            // FF.
            int hex = (buffer[i] & 0xFF);
            chars[i * 2] = HEX_DIGITS[hex >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[hex & 0x0F];
        }
        return new String(chars);
    }

    private static native byte[] encodeBitmapToGRF(int[] pixels, int height, int width);
    
    private void deleteStoredImages() throws ConnectionException {
        // Skips sending an empty format when nothing is stored.
        if (images.size() == 0) {
            return;
        }
        
        writeCommand("^XA");
        
        for (Pair<String, Integer> image : images) {
            // Sends e.g. ^IDR:RIMAGE1.GRF, with the same R-prefixed name used by the ~DG and ^XG
            // commands.
            writeCommand(String.format("^ID%s:%s", "R", "R" + image.first));
            writeCommand("^FS");
        }
        
        writeCommand("^XZ");
        
        // Clearing the list resets the label height sum and image numbering for the next label.
        images.clear();
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
