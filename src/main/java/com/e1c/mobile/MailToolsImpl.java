/*
 * Composes outgoing email intents and saves binary data as attachment files. sendEmail turns
 * readable attachment paths into content URIs through ExFileProvider, limits handling to mail
 * apps, fills the standard email extras and passes the intent to App.startIntent.
 * createFileFromBinaryData writes bytes under the exchange directory's attachments folder and
 * returns the absolute path, or null on failure.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

class MailToolsImpl {
    @Keep
    static public void sendEmail(String[] Address, String[] CopyTo, String[] BlindCopyTo, String Subject,
            String Body, String HTMLBody, String[] AttachmentsPaths, String EmailClientInitialParameters) {
        Intent intent;
        // AttachmentsPaths must not be null. Any non-empty array selects SEND_MULTIPLE even if
        // every path is skipped, and null, missing or unreadable paths are dropped silently.
        if (AttachmentsPaths.length > 0) {
            ArrayList<Uri> attachments = new ArrayList<Uri>();
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            for (String filePath : AttachmentsPaths) {
                if (filePath == null)
                    continue;
                File file = new File(filePath);
                if (!file.exists() || !file.canRead()) {
                    continue;
                }
                Uri uri = ExFileProvider.getUriForPath(App.sActivity, file.getAbsolutePath());
                attachments.add(uri);
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
        }        
        // Lets the receiving mail app read the content URIs built above.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // On M and later, the ACTION_SENDTO "mailto:" selector restricts matching apps to email
        // clients while the intent keeps its SEND action and extras. Older versions filter by the
        // "message/rfc822" type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        } else {
            intent.setType("message/rfc822");
        }

        intent.putExtra(Intent.EXTRA_EMAIL, Address);
        intent.putExtra(Intent.EXTRA_CC, CopyTo);
        intent.putExtra(Intent.EXTRA_BCC, BlindCopyTo);
        intent.putExtra(Intent.EXTRA_SUBJECT, Subject);
        CharSequence textBody;
        // Body must not be null. When it is empty, the plain text is rendered from HTMLBody, and
        // the legacy mode flag is passed only on N and later.
        if(Body.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textBody = Html.fromHtml(HTMLBody, Html.FROM_HTML_MODE_LEGACY);
            } else {
                textBody = Html.fromHtml(HTMLBody);
            }
        } else {
            textBody = Body;
        }
        if (textBody.length() > 0)
            intent.putExtra(Intent.EXTRA_TEXT, textBody);
        // The raw HTML is sent as EXTRA_HTML_TEXT in addition to the plain text, for clients that
        // read it.
        if (HTMLBody != null && HTMLBody.length() > 0)
            intent.putExtra(Intent.EXTRA_HTML_TEXT, HTMLBody);

        // On Android 13 and later the intent is wrapped in a chooser, with
        // EmailClientInitialParameters as the chooser title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = Intent.createChooser(intent, EmailClientInitialParameters);
        }

        App.startIntent(intent, true, 0);
    }

    @Keep
    static public String createFileFromBinaryData(byte[] arrBinaryData, String fileName, String mimeType) {
        String result = null;
        try {
            // The mkdirs result is not checked. If the folder cannot be created, the failure
            // surfaces later as an IOException and the method returns null.
            String path = Utils.getExchangeDirectory() + "/attachments/";
            File dir = new File(path);
            dir.mkdirs();
            String resultFileName = "";
            // Without a name, the file is named after the current time in milliseconds plus the
            // MIME type's extension. For example, "image/png" gives "<millis>.png"; an unknown
            // type gives no extension.
            if(fileName == null || fileName.isEmpty()) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String extension = mimeTypeMap.getExtensionFromMimeType(mimeType);
                resultFileName = String.valueOf(new Date().getTime());
                if(extension != null && !extension.isEmpty()) {
                    resultFileName += "." + extension;
                }
            } else {
                resultFileName = fileName;
            }
            File outFile = new File(path + resultFileName);
            // Compares canonical paths so that names such as "../x" or "a/../../x", which resolve
            // outside the attachments folder, return null before anything is created.
            if (!outFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                return null;
            }
            if (!outFile.exists()) {
                if (!outFile.createNewFile()) {
                    return null;
                }
            }
            // An existing file with this name is truncated and overwritten.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                fos.write(arrBinaryData);
            }
            result = outFile.getAbsolutePath(); 
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = null;           
        } catch (IOException e) {           
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
