/*
 * Runs a browser sign-in or sign-out round trip and returns the outcome to the calling activity
 * through setResult. onCreate reads the request extras, checks that the app can receive the
 * redirect URI, creates a random AES key for sign-in, appends the key and the package name to the
 * URL, and sets ready. The first onResume binds a custom tabs service, and its connection callback
 * opens the URL. When the redirect arrives through onNewIntent, the next onResume decodes it.
 * Every result sends back the long passed in as "native".
 */
package com.e1c.mobile.oauth2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LoginProcessingActivity extends Activity {

	private String url;
	private long nativeHandle;
	private boolean ready;
	private boolean logout;
	private boolean bound;
	/**
	 * Base64 form of the AES key sent with the URL; parseRedirect needs the same value to decrypt
	 * the reply.
	 */
	private String clientKey;
	private CustomTabsServiceConnection serviceConnection;
	private CustomTabsClient customTabsClient;

	private class CustomTabsConnection extends CustomTabsServiceConnection {

		public void onCustomTabsServiceConnected(ComponentName name,
				CustomTabsClient client) {

			// The URL is opened only after the service connects, so it is never launched while
			// onCreate is still running.
			customTabsClient = client;
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(
					customTabsClient.newSession(null));
			builder = builder.setInstantAppsEnabled(false);
			builder = builder.setToolbarColor(0xFFFCE750);
			builder = builder.setShowTitle(true);

			CustomTabsIntent customTabsIntent = builder.build();
			customTabsIntent.launchUrl(LoginProcessingActivity.this, Uri.parse(url));
		}

		public void onServiceDisconnected(ComponentName name) {
			customTabsClient = null;
		}
	}

	/**
	 * All exits go through here so that the caller always gets the "native" value back, even for
	 * failure results that carry no other data.
	 */
	private void finishWithResult(Intent intent, int result) {
		if (intent == null) {
			intent = new Intent();
		}
		intent.putExtra("native", nativeHandle);
		setResult(result, intent);
		finish();
	}

	/**
	 * Returns null when the redirect has no "res" parameter or when decryption fails or yields
	 * nothing; the caller still reports RESULT_OK, with only the "native" extra.
	 */
	private Intent parseRedirect(Uri uri) {
		if (uri == null) {
			return null;
		}
		String res = uri.getQueryParameter("res");
		if (res == null) {
			return null;
		}
		// The "res" value is Base64 text. On sign-out the decoded text is used directly as the
		// query string, while on sign-in it is the Base64 of the ciphertext.
		String payload = new String(Base64.decode(res, Base64.DEFAULT));
		if (!logout) {
			try {

				byte[] encrypted = Base64.decode(payload, Base64.DEFAULT);
				byte[] keyBytes = Base64.decode(clientKey, Base64.DEFAULT);
				SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

				byte[] iv = new byte[16]; // zero IV
				IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);

				byte[] original = cipher.doFinal(encrypted);

				payload = new String(original, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in decoding, padding or the key leaves the payload empty, and the
				// check below turns that into a null result.
				payload = "";
			}
			if (payload.isEmpty()) {
				return null;
			}
		
		}
		// Prefixing a dummy path and "?" lets Uri parse the payload as a query string, so each
		// field can be read with getQueryParameter.
		Uri results = Uri.parse("fake.uri?" + payload);

		String vrs = results.getQueryParameter("vrs");
		// A "vrs" of "0" is passed through as is; any other value is Base64 text and is decoded
		// once more.
		if (!vrs.equals("0")) {
			vrs = new String(Base64.decode(vrs, Base64.DEFAULT));
		}
		Bundle bundle = new Bundle();
		bundle.putString("vrs", vrs);
		bundle.putString("un", results.getQueryParameter("un"));
		bundle.putString("pn", results.getQueryParameter("pn"));
		String idt = results.getQueryParameter("idt");
		// A missing "idt" becomes an empty string, whereas a missing "un" or "pn" is stored as
		// null.
		if (idt == null) {
			idt = "";
		}
		bundle.putString("idt", idt);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bound = false;
		ready = false;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Each early return leaves ready false, so the first onResume finishes with result code 2.
		if (bundle == null) {
			return;
		}

		nativeHandle = bundle.getLong("native");
		logout = bundle.getBoolean("logout");

		String packageName = getPackageName();

		Intent redirectIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("e1c://" + packageName + "/oauth2redirect"));

		PackageManager pm = getPackageManager();
		// The flow fails unless an activity in the app answers the redirect URI, because otherwise
		// the browser could not hand the result back.
		if (redirectIntent.resolveActivity(pm) == null) {
			return;
		}

		url = bundle.getString("url");

		if (url == null || url.isEmpty()) {
			return;
		}

		if (!logout) {
			try {

				KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
				SecretKey secretKey = keyGenerator.generateKey();
				byte[] keyBytes = secretKey.getEncoded();
				clientKey = new String(
						Base64.encode(keyBytes, Base64.NO_WRAP), "UTF-8");

			} catch (Exception e) {
				e.printStackTrace();
			}
			if (clientKey == null || clientKey.isEmpty()) {
				return;
			}

			// The key is appended with "&", so the incoming URL must already contain a query
			// string.
			url += "&clikey=" + clientKey;
		}

		url += "&appid=" + packageName;

		ready = true;

	}

	@Override
	protected void onResume() {
		super.onResume();

		// bound separates the first resume, which starts the browser, from the resume that follows
		// the browser step and handles its result.
		if (!bound) {
			if (ready) {
				serviceConnection = new CustomTabsConnection();
				boolean success = CustomTabsClient
						.bindCustomTabsService(
								LoginProcessingActivity.this,
								"com.android.chrome",
								serviceConnection);

				if (!success) {
					// Code 2 is used for every setup failure: no usable extras, no redirect
					// handler, no URL, no key, or a failed bind.
					finishWithResult(null, 2);
					return;
				}

				bound = true;

			} else {
				finishWithResult(null, 2);
			}
		} else {
			// Data is present only if onNewIntent stored the forwarded redirect intent; resuming
			// without it means the user left the browser, so the result is cancelled.
			Uri data = getIntent().getData();
			if (data != null) {

				Intent result = null;

				// Sign-out returns RESULT_OK with only the "native" extra; the redirect content is
				// never parsed.
				if (!logout) {
					result = parseRedirect(getIntent().getData());
				}

				finishWithResult(result, RESULT_OK);
			} else {
				finishWithResult(null, RESULT_CANCELED);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent is what lets onResume see the redirect data, because
		// getIntent would otherwise still return the launch intent.
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// serviceConnection is set only after a bind attempt, so an activity that finished early
		// does not unbind.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}

		super.onDestroy();
	}

}
