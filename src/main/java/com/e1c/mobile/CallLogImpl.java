/*
 * Reads the device call log through the content resolver and passes each incoming, outgoing or
 * missed call to native code, newest first, via addRecordToResult with the caller's destination
 * handle. convertCallType maps platform call types to a 0/1/2 code for native use, and
 * getAndroidCallType maps that code back to the platform type as a decimal string. When isAuto is
 * set, each date is converted from UTC to the device's default time zone before it is passed on.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;

import androidx.annotation.Keep;

import java.util.TimeZone;

class CallLogImpl {

    @SuppressLint("Range")
    @Keep
    public static void doFindQuery(String where, long destination, boolean isAuto){
        String[] columns = new String[] {
                CallLog.Calls.NUMBER,
                CallLog.Calls.DATE,
                CallLog.Calls.TYPE,
                CallLog.Calls.DURATION
        };

        //Ограничиваем поиск входящими, исходящими и пропущенными звонками
        if (where == null){
            where  = "(" + CallLog.Calls.TYPE+"='"+CallLog.Calls.INCOMING_TYPE+"' OR "+
                    CallLog.Calls.TYPE+"='"+CallLog.Calls.OUTGOING_TYPE+"' OR "+
                    CallLog.Calls.TYPE+"='"+CallLog.Calls.MISSED_TYPE+"')";
        } else {
            where = where + " AND (" + CallLog.Calls.TYPE+"='"+CallLog.Calls.INCOMING_TYPE+"' OR "+
                    CallLog.Calls.TYPE+"='"+CallLog.Calls.OUTGOING_TYPE+"' OR "+
                    CallLog.Calls.TYPE+"='"+CallLog.Calls.MISSED_TYPE+"')";
        }

        Cursor c = null;
        // From API 30 the selection and the descending date sort travel in a Bundle. Older
        // versions use the overload that takes a selection string and a sort-order string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //Только с 30 API
            Bundle queryArgs = new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where);
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] { CallLog.Calls.DATE });
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            c = App.sActivity.getContentResolver().query( CallLog.Calls.CONTENT_URI, columns,
                    queryArgs, null);
        }
        else {
            String manufacturer = Build.MANUFACTURER;
            // Only "samsung" or "Samsung" inside the manufacturer name adds the extra logtype
            // filter, and only on the pre-API-30 path.
            if(manufacturer.contains("samsung") || manufacturer.contains("Samsung")) {
                where = where + " AND logtype='100'";
            }
            c = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, columns,
                    where, null, CallLog.Calls.DATE + " DESC");
        }
        if (c != null) {
            if (c.moveToFirst()) {
                // After moveToFirst the loop runs getCount times and advances with moveToNext at
                // the end of each pass. Column indexes are looked up by name for every row.
                for (int i = 0; i < c.getCount(); i++) {
                    String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                    long date = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
                    int type = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
                    int duration = c.getInt(c.getColumnIndex(CallLog.Calls.DURATION));

                    if(isAuto) {
                        TimeZone tz = TimeZone.getDefault();
                        // The stored value is passed to CalendarManagerImpl.convertTimeZone with
                        // "UTC" as the source zone and the default zone's ID as the target.
                        date = CalendarManagerImpl.convertTimeZone(date, "UTC", tz.getID());
                    }

                    addRecordToResult(destination, number, date, convertCallType(type), duration);

                    c.moveToNext();
                }
            }

            c.close();
        }
    }

    /**
     * Implemented natively. It receives doFindQuery's destination unchanged together with one
     * row's fields and the converted type code.
     */
    private static native void addRecordToResult(long destination, String number, long date, int type, int duration);

    /**
     * Incoming maps to 1 and missed maps to 2. Every other type, outgoing included, maps to 0.
     */
    public static int convertCallType(int callType){
        int nodeType;
        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
                nodeType = 1;
                break;
            case CallLog.Calls.MISSED_TYPE:
                nodeType = 2;
                break;
            default:
                //Остальное считаем исходящим
                nodeType = 0;
                break;
        }
        return  nodeType;
    }

    /**
     * Inverse of convertCallType: 0 maps to outgoing, 1 to incoming, and any other code to missed.
     * The platform constant is returned as a decimal string so it can be placed in a selection
     * like the quoted types in doFindQuery.
     */
    @Keep
    public static String getAndroidCallType(int callType){

        int androidType;
        switch (callType){
            case 0: //Исходящий
                androidType = CallLog.Calls.OUTGOING_TYPE;
                break;
            case 1: //Входящий
                androidType = CallLog.Calls.INCOMING_TYPE;
                break;
            default:
                //Остальное считаем пропущенным
                androidType = CallLog.Calls.MISSED_TYPE;
                break;
        }

        return String.valueOf(androidType);
    }
}
