/*
 * Collects launch requests in static fields and forwards them to native code. handleIntent records
 * either a deep link or shared URIs or strings, together with their MIME type, edit flag and
 * extras. launchPending later passes whichever is pending to the native start methods and clears
 * it. onReceive handles START_TEMPLATE and START_CMD broadcasts when Utils.hasDeveloperAsset
 * allows, building a command line and either passing it straight to startCmd or launching the app.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class Starter extends BroadcastReceiver
{
    private static native void startCmd(String cmd);
    public  static native void startWithDeepLink(String link, boolean base, Bundle extras);
    public  static native void addFileShareUri(String uriStr, String mimeType);
    public  static native void addFileShareString(String str);
    public  static native void startWithFileShare(boolean base, Bundle extras, boolean editable);

    static String cmdLine;
    static String deepLink;
    static ArrayList<Uri> fileShareUris;
    static ArrayList<String> fileShareStrings;
   	static String mimeType;
    static boolean editMode;
    static Bundle extras;

    /**
     * A null MIME type counts as non-text, so untyped intents take the URI path.
     */
    private static boolean isTextMime(String mime) {
        return mime != null && mime.startsWith("text/");
    }

    /**
     * Creates the list on first use and appends; null input is ignored, so several intents
     * arriving before launchPending accumulate.
     */
    private static void queueShareUri(Uri uri) {
        if (uri != null) {
            if (fileShareUris == null)
                fileShareUris = new ArrayList<Uri>();
            fileShareUris.add(uri);
        }
    }

    private static void queueShareString(String text) {
        if (text != null) {
            if (fileShareStrings == null)
                fileShareStrings = new ArrayList<String>();
            fileShareStrings.add(text);
        }
    }

    public static void handleIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        if (action == null)
            return;

        // Unrecognised actions leave all pending state untouched.
        switch (action) {
            case Intent.ACTION_VIEW:
                // ACTION_VIEW with a non-text type queues the data URI as a file share; with a
                // text type the data URI becomes the deep link instead, and without data nothing
                // is recorded.
                if (!isTextMime(type)) {
                    queueShareUri(intent.getData());
                    mimeType = type;
                    editMode = false;
                    extras = intent.getExtras();
                } else if (intent.getData() != null) {
                    deepLink = intent.getData().toString();
                    extras = intent.getExtras();
                }
                break;
            case Intent.ACTION_EDIT:
                if (!isTextMime(type))
                    queueShareUri(intent.getData());
                else
                    queueShareString(intent.getStringExtra(Intent.EXTRA_TEXT));
                mimeType = type;
                editMode = true;
                extras = intent.getExtras();
                break;
            case Intent.ACTION_SEND:
                if (!isTextMime(type))
                    queueShareUri(intent.getParcelableExtra(Intent.EXTRA_STREAM));
                else
                    queueShareString(intent.getStringExtra(Intent.EXTRA_TEXT));
                mimeType = type;
                editMode = false;
                extras = intent.getExtras();
                break;
            case Intent.ACTION_SEND_MULTIPLE:
                // Unlike the single-item actions, these replace any list already queued rather
                // than appending to it.
                if (!isTextMime(type))
                    fileShareUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                else
                    fileShareStrings = intent.getStringArrayListExtra(Intent.EXTRA_TEXT);
                mimeType = type;
                editMode = false;
                extras = intent.getExtras();
                break;
        }
    }

    //--------------------------------------------------------------------------
    // launchPending - launch pending intent
    //--------------------------------------------------------------------------
    public static void launchPending(boolean base)
    {
        // A deep link wins over queued shares: when both are pending, only the deep link is sent
        // and the shares stay for a later call.
        if (deepLink != null) {
            startWithDeepLink(deepLink, base, extras);
            deepLink = null;
            extras = null;
        } else if ((fileShareUris != null) || (fileShareStrings != null)) {
            // Every URI is sent with the same mimeType, then startWithFileShare runs once for the
            // whole batch.
            if (fileShareUris != null)
                for (Uri uri : fileShareUris)
                    addFileShareUri(uri.toString(), mimeType);
            if (fileShareStrings != null)
            for (String str : fileShareStrings)
                addFileShareString(str);
            startWithFileShare(base, extras, editMode);
            fileShareUris = null;
            mimeType = null;
            fileShareStrings = null;
            extras = null;
        }
    }
    //--------------------------------------------------------------------------
    // onReceive
    //--------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Utils.logDebug(this + ".onReceive( " + context + ", " + intent + " )");
        Utils.logDebug("context.getPackageName() = " + context.getPackageName());

        // Nothing happens unless Utils.hasDeveloperAsset returns true; cmdLine is cleared first so
        // a broadcast with any other action leaves it null.
        if (Utils.hasDeveloperAsset(context))
        {
            String actionStr = intent.getAction();
            Utils.logDebug("intent.getAction() = " + actionStr);
            Utils.logDebug("App.sActivity = " + App.sActivity);

            cmdLine = null;
            if (actionStr.equals("com.e1c.mobile.START_TEMPLATE")) {
                String afpPath = intent.getStringExtra("templatepath");
                String debugUrl = intent.getStringExtra("debugUrl");

                Utils.logDebug("templatePath = " + afpPath);
                Utils.logDebug("debugUrl = " + debugUrl);

                // Read one byte of the template file before passing its path on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    // Any error here is only printed; the command line is still built afterwards.
                    try 
                    {
                        if (afpPath != null) {
                            File file = new File(afpPath);
                            if (file.exists()) {
                                FileInputStream stream = new FileInputStream(file);
                                stream.read();
                                stream.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                cmdLine = "";
                if (afpPath != null) {
                    cmdLine += "/Ufile://" + afpPath;
                }
                if (debugUrl != null) {
                    cmdLine += " /DEBUGGERURL" + debugUrl;
                }
            }
            else if (actionStr.equals("com.e1c.mobile.START_CMD"))
            {
                cmdLine = intent.getStringExtra("cmd");
                Utils.logDebug("sCmdLine = " + cmdLine);
            }
            if (cmdLine != null)
            {
                // 12345 is the result code by default; on Android Q and later with no activity,
                // 123456 is set instead and the app is not started.
                int resultCode = 12345;
                if (App.sActivity != null)
                {
                    // If the activity exists but has no content view yet, cmdLine is left set in
                    // the static field instead of being sent.
                    if (App.sActivity.contentView != null) {
                        startCmd(cmdLine);
                        cmdLine = null;
                    }
                }
                else // start activity
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // start App
                        Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(startIntent);
                    }
                    else
                        resultCode = 123456;
                }
                // The result code is set, and the broadcast kept from later receivers, only when
                // it arrived as an ordered broadcast.
                if (isOrderedBroadcast()) {
                    setResultCode(resultCode);
                    abortBroadcast();
                }
            }
        }
    }
}
