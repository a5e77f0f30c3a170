/*
 * Opens system pickers for native code and reports back through native callbacks. show stores
 * callbackId, resets the status to 1 (failure) and starts either ACTION_GET_CONTENT under request
 * 7000 (operation 0) or ACTION_OPEN_DOCUMENT_TREE under request 8000 (operations 1 and 2). The
 * activity result must be forwarded to onActivityResult, which reports each picked item and then
 * calls notifyResult. notifyResult sends NativeOnResult and clears callbackId, so each show yields
 * at most one final result. The state is static, so only one pick can be pending at a time.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;

public class FilePicker {
    /**
     * Zero means no pending request; notifyResult checks this before calling native code.
     */
    private static long callbackId = 0;
    /**
     * 0 means something was picked; anything else reports failure or cancel.
     */
    private static int resultStatus = 1;

    static native void NativeAddPickedFile(long callbackId, String path);
    static native void NativeSetPickedDirectory(long callbackId, String path);
    static native void NativeOnResult(long callbackId, int result);

    @Keep
    public static void show(long callbackId, String mimeString, boolean multiple, int operation) {
        Activity activity = App.sActivity;
        FilePicker.callbackId = callbackId;
        resultStatus = 1;

        switch (operation) {
            case 0: {
                Intent fileChooser = new Intent(Intent.ACTION_GET_CONTENT);
                fileChooser.setType("*/*");
                fileChooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
                fileChooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                fileChooser.addCategory(Intent.CATEGORY_OPENABLE);
                if (!mimeString.isEmpty()) {
                    String[] mimes = mimeString.split(";");
                    fileChooser.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
                }

                // With no activity able to handle the intent, failure is reported at once.
                if (fileChooser.resolveActivity(activity.getPackageManager()) != null) {

                    activity.startActivityForResult(fileChooser, 7000);
                } else {
                    notifyResult(1);
                }
                break;
            }
            case 1:
            case 2: {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(intent, 8000);
                } else {
                    notifyResult(1);
                }
                break;
            }
            default:
                notifyResult(1);
                break;
        }
    }

    private static void notifyResult(int result) {
        if (callbackId != 0) {
            NativeOnResult(callbackId, result);
            callbackId = 0;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                case 7000:
                    // A multiple selection arrives as ClipData and a single one as getData. Each
                    // item is wrapped by toExternalUri so native code receives this app's provider
                    // authority.
                    if (data.getClipData() != null) {
                        ClipData clip = data.getClipData();
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            Uri uri = ExFileProvider.toExternalUri(App.sActivity, clip.getItemAt(i).getUri());
                            NativeAddPickedFile(callbackId, uri.normalizeScheme().toString());
                        }
                        resultStatus = 0;
                    } else if (data.getData() != null) {
                        Uri uri = ExFileProvider.toExternalUri(App.sActivity, data.getData());
                        NativeAddPickedFile(callbackId, uri.normalizeScheme().toString());
                        resultStatus = 0;
                    }
                    break;
                case 8000: {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // The tree Uri is passed as-is, without wrapping.
                        NativeSetPickedDirectory(callbackId, uri.toString());
                        resultStatus = 0;
                    }
                    break;
                }
            }
        }
        // A cancel, an unknown request code or empty data keeps the status at 1 from show.
        notifyResult(resultStatus);
    }
}
