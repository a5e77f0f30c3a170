/*
 * Reads the device's SMS and MMS stores through the content resolver of App.sActivity and hands
 * each row to native code through the resultPtr handle. doFindQuery and findAllMMS walk a cursor
 * newest first. For every MMS, getMMSAddresses and getMMSText run further queries keyed on the
 * message id, and readPartText and readPartBytes open the part stream itself. convertMsgBox turns
 * the provider's type and box numbers into the codes passed to native code, and getAndroidSMSType
 * maps those codes back. App.sActivity must be set before any call.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Keep;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SMSLogImpl
{
	/**
	 * Native sinks that append one record or attachment to the result behind resultPtr; the Java
	 * side only passes the pointer through and never reads it.
	 */
	private static native void addRecordToResult(long resultPtr, String address, long date, long dateSent, String body, int messageType, int read);
	private static native void addMMSRecord(long resultPtr, String id, String[] address, long date, long dateSent, String mmsText, int messageType, int read);
	private static native void addMMSAttachment(long resultPtr, String type, byte[] data);
	
	/**
	 * Fixed provider addresses for the SMS and MMS queries below; the per-message address and part
	 * URIs are built on the fly instead.
	 */
	public static class ProviderUris {
        private static final Uri smsUri = Uri.parse("content://sms?simple=true");
        private static final Uri mmsUri = Uri.parse("content://mms");
	}
		
    /**
     * Maps a provider type or box number to the code passed to native code: 2→5, 3→1, 4→2, 5→3,
     * 6→4, and every other value, including 1, to 0. The SMS path uses it for the type column and
     * the MMS path for msg_box.
     */
    public static int convertMsgBox(int type) {
        switch (type) {
            case 2:
                return 5;
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
        }
        
        return 0;
    }
    
	//--------------------------------------------------------------------------
	//SMS
	//--------------------------------------------------------------------------
	/**
	 * @param selection - condition
	 * @param resultPtr - pointer to save result to
	 */
	@Keep
	public static void doFindQuery(String selection, long resultPtr){
		 // Returns nothing; each row goes straight to addRecordToResult. selection is used
		 // verbatim as the WHERE clause with no arguments, so a null selection reports every
		 // message, newest first.
		 Activity activity = App.sActivity;
		 ContentResolver contentResolver = activity.getContentResolver();
         Cursor cursor = null;
         String[] projection = {
                 "address", "date", "date_sent", "body", "type", "read"
         };
		 
         cursor = contentResolver.query(ProviderUris.smsUri, projection, selection, null, "date DESC");
         if (cursor != null) {
			if (cursor.moveToFirst()) { // must check the result to prevent exception
				// Walks exactly getCount rows from the first, advancing at the end of each pass;
				// an empty result skips the loop.
				for (int i = 0; i < cursor.getCount(); i++) {
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					String address = cursor.getString(cursor.getColumnIndex("address"));
					long date = cursor.getLong(cursor.getColumnIndex("date"));
					long dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
					String body = cursor.getString(cursor.getColumnIndex("body"));
					int read = cursor.getInt(cursor.getColumnIndex("read"));
					// On devices matched by isSamsung the two timestamps are passed in swapped
					// order: date_sent goes into the date slot and date into the dateSent slot.
					if (isSamsung())
						SMSLogImpl.addRecordToResult(resultPtr, address, dateSent, date, body, convertMsgBox(type), read);
					else
						SMSLogImpl.addRecordToResult(resultPtr, address, date, dateSent, body, convertMsgBox(type), read);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
    }

    @Keep
    public static boolean isSamsung() {
        // Matches the lower-case or capitalised spelling anywhere in the manufacturer string;
        // other casings, such as all upper case, do not match.
        return Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung");
    }

    /**
     * Convert message type
     */
    @Keep
    private static String getAndroidSMSType(int type) {
        // Reverse of convertMsgBox for codes 1 to 5, returned as a string: code 1 gives "3"
        // because convertMsgBox(3) is 1. Any other code, including 0, gives "1".
        String msgType = "1";

		switch (type) {
            case 1:
                msgType = "3";
                break;
            case 2:
                msgType = "4";
                break;
            case 3:
                msgType = "5";
                break;
            case 4:
                msgType = "6";
                break;
            case 5:
                msgType = "2";
                break;
            default:
                msgType = "1";
                break;
        }
		
        return msgType;
    }
    
    //--------------------------------------------------------------------------
	//MMS
	//--------------------------------------------------------------------------
	@Keep
	public static void findAllMMS(long resultPtr)
	{
		 // Reports every MMS with no filter, newest first. Each row also triggers two more
		 // queries, one for addresses and one for text parts, so the cost grows with the message
		 // count. Attachments are not loaded here; loadAttachments has to be called per message
		 // id.
		 Activity activity = App.sActivity;
		 ContentResolver contentResolver = activity.getContentResolver();
         Cursor cursor = null;
         String[] projection = {
                 "_id", "date", "date_sent", "msg_box", "read"
         };
		 
         cursor = contentResolver.query(ProviderUris.mmsUri, projection, null, null, "date DESC");
         if (cursor != null) {
			if (cursor.moveToFirst()) { // must check the result to prevent exception
				for (int i = 0; i < cursor.getCount(); i++) {
					String msgId = cursor.getString(cursor.getColumnIndex("_id"));
					String[] address = getMMSAddresses(msgId);
					long date = cursor.getLong(cursor.getColumnIndex("date"));
					long dateSent = cursor.getLong(cursor.getColumnIndex("date_sent"));
					String mmsText = getMMSText(msgId);
					int msgBox = cursor.getInt(cursor.getColumnIndex("msg_box"));
					int read = cursor.getInt(cursor.getColumnIndex("read"));
					SMSLogImpl.addMMSRecord(resultPtr, msgId, address, date, dateSent, mmsText, convertMsgBox(msgBox) , read);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
    }

	/**
	 * Returns null when the address query yields no cursor, otherwise an array sized to the row
	 * count, so an empty result gives a zero-length array. The id appears both in the URI path and
	 * in the msg_id selection.
	 */
	private static String[] getMMSAddresses(String msgId) {
		String[] addresses = null;
		String addressSelection = "msg_id=" + msgId;
		String uriStr = String.format("content://mms/%s/addr", msgId);
		Uri uriAddress = Uri.parse(uriStr);
		Activity activity = App.sActivity;
		Cursor addressCursor = activity.getContentResolver().query(uriAddress, null, addressSelection, null, null);
		
		if (addressCursor != null) {
			addresses = new String[addressCursor.getCount()];
			if ( addressCursor.moveToFirst() ) { // must check the result to prevent exception
				for ( int i = 0; i < addressCursor.getCount(); i++ ) {
					String address = addressCursor.getString(addressCursor.getColumnIndex("address"));
					addresses[i] = address;
					addressCursor.moveToNext();
				}
			}
			addressCursor.close();
		}
		
		return addresses;
	}

	/**
	 * Concatenates every text/plain part of the message in provider order with no separator, so
	 * parts "Hi" and "there" give "Hithere". A part whose _data column is set is read from its
	 * stream; otherwise its text column is used if not null. Returns "" when there is no cursor or
	 * no text part.
	 */
	private static String getMMSText(String msgId) {
		String messageText = "";
	    String selectionPart = "mid=" + msgId;
	    Uri uri = Uri.parse("content://mms/part");
		Activity activity = App.sActivity;
	    Cursor cursor = activity.getContentResolver().query(uri, null, selectionPart, null, null);
	
		if (cursor != null) {
	        if (cursor.moveToFirst()) {
	        	for ( int i = 0; i < cursor.getCount(); i++ ) {
		            String partId = cursor.getString(cursor.getColumnIndex("_id"));
		            String type = cursor.getString(cursor.getColumnIndex("ct"));
		            if ("text/plain".equals(type)) {
		                String data = cursor.getString(cursor.getColumnIndex("_data"));
		                if (data != null) {
		                	messageText += readPartText(partId);
		                }
		                else if (!cursor.isNull(cursor.getColumnIndex("text")))
		                {
		                	messageText += cursor.getString(cursor.getColumnIndex("text"));
		                }
	                }
					cursor.moveToNext();
				}
	        }
	    cursor.close();
		}
		
	    return messageText;
	}
	
	/**
	 * Read the text of a part (from attachment or body or anywhere in mms)
	 * @param partId - id of the part
	 * @return the text read so far, empty if nothing could be read
	 */
	private static String readPartText(String partId) {
	
	    // Decodes the stream as UTF-8 line by line and joins the lines with no line break, so a
	    // part holding "a\nb" comes back as "ab".
	    InputStream is = null;
	
	    StringBuilder sb = new StringBuilder();
	    try {
	    	Uri partUri = Uri.parse("content://mms/part/" + partId);
			Activity activity = App.sActivity;
			
	        is = activity.getContentResolver().openInputStream(partUri);
	
	        if (is != null) {
	            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
	            BufferedReader reader = new BufferedReader(isr);
	            String line = reader.readLine();
	            while (line != null) {
	                sb.append(line);
	                line = reader.readLine();
	            }
	        }
	    } catch (IOException e) {}
	    finally {
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {}
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Sends each non-text part that has a _data column to addMMSAttachment with its content type
	 * and raw bytes; text/plain parts are left to getMMSText. bytes can be null when the part
	 * stream could not be opened or read.
	 */
	@Keep
	private static void loadAttachments(String msgId, long resultPtr)
	{
	    String selectionPart = "mid=" + msgId;
	    Uri uri = Uri.parse("content://mms/part");
		Activity activity = App.sActivity;
	    Cursor cursor = activity.getContentResolver().query(uri, null, selectionPart, null, null);
		if (cursor != null)
	    {
			if (cursor.moveToFirst())
			{
				for ( int i = 0; i < cursor.getCount(); i++ )
				{
					String partId = cursor.getString(cursor.getColumnIndex("_id"));
					String type = cursor.getString(cursor.getColumnIndex("ct"));
					
					if (!type.equals("text/plain"))
					{
						String data = cursor.getString(cursor.getColumnIndex("_data"));
						if (data != null)
						{
							// это вложение. получим его содержимое
							byte[] bytes = readPartBytes(partId);
							SMSLogImpl.addMMSAttachment(resultPtr, type, bytes);
						}
					}
					cursor.moveToNext();
				}
			}
	        cursor.close();
	    }
	}

	/**
	 * Copies the part stream into memory in 1024-byte chunks and returns the whole content.
	 * Returns null when no stream is opened or an IOException occurs; the stream is closed in
	 * either case.
	 */
	private static byte[] readPartBytes(String partId)
	{
	
	    InputStream is = null;
	
	    try
		{
	    	Uri partUri = Uri.parse("content://mms/part/" + partId);
			Activity activity = App.sActivity;
	        is = activity.getContentResolver().openInputStream(partUri);
	        byte[] bytes = null;
	
	        if (is != null) {
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            byte[] data = new byte[1024];
	            int count = -1;
	            while ((count = is.read(data, 0, data.length)) != -1)
				{
	                bos.write(data, 0, count);
	            }
	            bos.flush();
	            bytes = bos.toByteArray();
	        }
		
			return bytes;
	    }
		catch (IOException e) { }
	    finally {
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {}
	        }
	    }
	    return null;
	}
}
