/*
 * Shows a fixed error message in a dialog-like activity with three buttons. OK finishes the
 * activity. More hides itself, shows Copy and replaces the message with the "stack" string extra.
 * Copy puts whatever the text view currently shows on the clipboard, which is the stack once More
 * has been pressed.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ErrorActivity extends Activity
        implements android.view.View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setFinishOnTouchOutside exists from API 11; turning it off keeps the screen open when
        // the user touches outside it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setFinishOnTouchOutside(false);

        setContentView(R.layout.show_error);
        TextView text = findViewById(R.id.error_text);
        text.setText(R.string.error_text);

        Button btn = findViewById(R.id.error_btn_ok);
        btn.setOnClickListener(this);

        Button btnCopy = findViewById(R.id.error_btn_copy);
        btnCopy.setOnClickListener(this);

        Button btnMore = findViewById(R.id.error_btn_more);
        btnMore.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.error_btn_ok) {
            finish();
        } else if (v.getId() == R.id.error_btn_copy) {
            TextView text = findViewById(R.id.error_text);
            Clipboard.copyText(ErrorActivity.this, text.getText().toString());
        } else if (v.getId() == R.id.error_btn_more) {
            // If the intent has no "stack" extra, the text view is set to null and shows nothing.
            v.setVisibility(View.GONE);
            Button btnCopy = findViewById(R.id.error_btn_copy);
            btnCopy.setVisibility(View.VISIBLE);
            Intent intent = getIntent();
            String stack = intent.getStringExtra("stack");
            TextView text = findViewById(R.id.error_text);
            text.setText(stack);
        }
    }
}
