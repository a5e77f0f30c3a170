/*
 * Runs an OAuth2 login for native code in two steps: login packs the native handle, the logout
 * flag and the URL into an intent and starts the activity, and onLoginResult turns the returned
 * intent into one NativeOnLoginResult call. The handle travels inside the intents, so no state is
 * kept here between the steps.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Keep;

import com.e1c.mobile.oauth2.LoginProcessingActivity;

/**
 * OAuth2 login for native code. login starts LoginProcessingActivity with request code
 * App.sOAuth2LoginActivityCode, and App hands that result to onLoginResult by reflection.
 */
public class OAuth2LoginImpl {

    static native void NativeOnLoginResult(long nativeHandle, int resultCode, String vrs, String un, String pn, String idt);

    @Keep
    public static void login(long nativeHandle, String url, boolean logout) {
        // App.sActivity must be set before login is called, since both the intent and the start go
        // through it.
        Activity activity = App.sActivity;
        Intent intent = new Intent(activity, LoginProcessingActivity.class);
        intent.putExtra("native", nativeHandle);
        intent.putExtra("logout", logout);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, App.sOAuth2LoginActivityCode);
    }

    /**
     * resultCode is RESULT_OK, RESULT_CANCELED, or 2 when the login could not start. The
     * credentials are null unless a login redirect brought them.
     */
    public static void onLoginResult(int resultCode, Intent data) {
        // data must not be null here; a missing native extra gives handle 0, and a missing
        // credential passes null.
        NativeOnLoginResult(data.getLongExtra("native", 0), resultCode, data.getStringExtra("vrs"),
                data.getStringExtra("un"), data.getStringExtra("pn"), data.getStringExtra("idt"));
    }
}
