/*
 * Receives the sign-in redirect and forwards its data URI to LoginProcessingActivity. The waiting
 * instance gets it through onNewIntent, and this activity then closes.
 */
package com.e1c.mobile.oauth2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RedirectReceiverActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent redirectIntent = new Intent(this,LoginProcessingActivity.class);
		redirectIntent.setData(getIntent().getData());
			
		// With CLEAR_TOP and SINGLE_TOP, an existing LoginProcessingActivity receives the intent
		// instead of a new copy being created above it.
		redirectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(redirectIntent);
		finish();

	}
}
