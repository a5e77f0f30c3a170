/*
 * Moves values between the native side and the Android primary clipboard, using App.sActivity for
 * reads and for most writes. Readers go through readClip, which returns the clip only when its
 * description lists the wanted MIME type, and then take the first usable item. Writers go through
 * writeClip, which lists text/plain after any custom type so that other apps still see plain text.
 * Dates and numbers travel as the last path segment of a content URI built from their custom MIME
 * type. One static listener forwards clipboard changes to NativeOnClipboardChange.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.annotation.Keep;

class Clipboard
{
	/**
	 * The registered listener, or null when none is registered; keeping it lets disabling remove
	 * the same instance and keeps a repeated enable from registering twice.
	 */
	private static ClipboardManager.OnPrimaryClipChangedListener clipListener = null;

	public static native void NativeOnClipboardChange();

	@Keep
	static public boolean hasType(int type) {
		Activity activity = App.sActivity;
		boolean result = false;
		if (activity != null)
		{
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null && clipboard.hasPrimaryClip())
			{
				ClipDescription description = clipboard.getPrimaryClipDescription();
				switch (type)
				{
					// Matches getPlainText, which converts HTML when no plain-text item is
					// present.
					case 0 /*PlainText*/:
						result = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
						// HTML content can also be read as plain text
						if (!result)
							result = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
						break;
					case 1 /*Date*/:
						result = description.hasMimeType("com.e1c.mobile/date");
						break;
					case 2 /*Numeric*/:
						result = description.hasMimeType("com.e1c.mobile/numeric");
						break;
					case 5 /*Html*/:
						result = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
						break;
					case 4 /*AvailableFile*/:
						result = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST);
						break;
				}
			}
		}
		return result;
	}

	private static ClipData readClip(String format)
	{
		ClipData result = null;
		Activity activity = App.sActivity;
		if (activity != null)
		{
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(format))
				result = clipboard.getPrimaryClip();
		}
		return result;
	}

	@Keep
	static public String getPlainText() {
		String result = null;

		ClipData clip = readClip(ClipDescription.MIMETYPE_TEXT_PLAIN);
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); ++i)
			{
				CharSequence text = clip.getItemAt(i).getText();
				if (text != null)
					return text.toString();
			}
		}
		// With no plain-text item, an HTML clip is rendered to text through Html.fromHtml, which
		// drops the tags; a RuntimeException while parsing leaves the result null.
		String html = getHtml();
		if (html != null)
		{
			try
			{
				Spanned value = Html.fromHtml(html);
				if (value == null)
					return null;
				result = value.toString();
			}
			catch (RuntimeException e)
			{
				// Ignore the exception in this case
			}
		}
		return result;
	}

	@Keep
	static public String getFiles()
	{
		String result = null;
		ClipData clip = readClip(ClipDescription.MIMETYPE_TEXT_URILIST);
		if (clip != null)
		{
			Log.d("1C", "clip.getItemCount()" + clip.getItemCount());
			for (int i = 0; i < clip.getItemCount(); ++i)
			{
				ClipData.Item item = clip.getItemAt(i);
				Log.d("1C", "item "+item);
				Uri uri = item.getUri();
				if (uri != null)
				{
					String value = uri.toString();
					if (result != null)
						result += ";" + value;
					else
						result = value;
				}
				else
				{
					CharSequence text = item.getText();
					if (text != null)
					{
						if (result != null)
							result += ";" + text.toString();
						else
							result = text.toString();
					}
				}
			}


			if (result != null)
			{
				Log.d("1C", "result="+result);
				return result;
			}
		}
		return null;
	}

	@Keep
	static public String getDate() {
		ClipData clip = readClip("com.e1c.mobile/date");
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); ++i)
			{
				Uri uri = clip.getItemAt(i).getUri();
				if (uri != null)
					return uri.getLastPathSegment();
			}
		}
		return null;
	}

	@Keep
	static public String getNumeric() {
		ClipData clip = readClip("com.e1c.mobile/numeric");
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); ++i)
			{
				Uri uri = clip.getItemAt(i).getUri();
				if (uri != null)
					return uri.getLastPathSegment();
			}
		}
		return null;
	}

	@Keep
	static public String getHtml() {
		ClipData clip = readClip(ClipDescription.MIMETYPE_TEXT_HTML);
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); ++i)
			{
				String html = clip.getItemAt(i).getHtmlText();
				if (html != null)
					return html;
			}
		}
		return null;
	}

	@Keep
	static public String getRTF() {
		ClipData clip = readClip("text/rtf");
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); ++i)
			{
				CharSequence text = clip.getItemAt(i).getText();
				if (text != null)
					return text.toString();
			}
		}
		return null;
	}

	/**
	 * Builds a one-item clip. When dataMime is given it is listed before text/plain, and uriName
	 * becomes a URI whose authority and path come from dataMime, so the value can be read back
	 * with getLastPathSegment. Nothing is written when context or the clipboard service is null.
	 */
	static private void writeClip(Context context, String label, String uriName, String plain, String dataMime, String html, boolean sensitive)
	{
		if (context != null)
		{
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null)
			{
				String[] mime;
				ClipData.Item item;
				if (dataMime != null)
					mime = new String[]{dataMime, ClipDescription.MIMETYPE_TEXT_PLAIN};
				else
					mime = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
				// Only the HTML type puts htmlText into the item; all other items carry the plain
				// text and the optional URI.
				if (dataMime != null && ClipDescription.MIMETYPE_TEXT_HTML.compareToIgnoreCase(dataMime) == 0)
					item = new ClipData.Item(plain, html, null, uriName != null ? Uri.parse("content://" + dataMime + "/" + uriName) : null);
				else
					item = new ClipData.Item(plain, null, uriName != null ? Uri.parse("content://" + dataMime + "/" + uriName) : null);
				ClipData data = new ClipData(label, mime, item);
				// The sensitive flag is applied only on Android 13 (TIRAMISU) and later; older
				// systems ignore it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && sensitive)
				{
					PersistableBundle persistableBundle = new PersistableBundle();
					persistableBundle.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
					data.getDescription().setExtras(persistableBundle);
				}

				clipboard.setPrimaryClip(data);
			}
		}
	}

	@Keep
	static public void setPlainText(String text, boolean sensitive)
	{
		writeClip(App.sActivity, "text", null, text, null, null, sensitive);
	}

	@Keep
	static public void setHtmlText(String html, String text, boolean sensitive)
	{
		writeClip(App.sActivity, "html", null, text, ClipDescription.MIMETYPE_TEXT_HTML, html, sensitive);
	}

	@Keep
	static public void setDate(String value, String text, boolean sensitive)
	{
		writeClip(App.sActivity, "date", value, text, "com.e1c.mobile/date", null, sensitive);
	}

	@Keep
	static public void setNumeric(String value, String text, boolean sensitive)
	{
		writeClip(App.sActivity, "numeric", value, text, "com.e1c.mobile/numeric", null, sensitive);
	}

	@Keep
	static public void setRTF(String value, boolean sensitive)
	{
		// The RTF source is stored as the plain text of a clip listed as text/rtf and text/plain,
		// which is why getRTF reads item text.
		writeClip(App.sActivity, "text", null, value, "text/rtf", null, sensitive);
	}

	// Code support basic copy operations
	public static void copyText(Context context, String text)
	{
		// Writes through the given context instead of App.sActivity.
		writeClip(context, "text", null, text, null, null, false);
	}

	// Listener methods
	@Keep
	static public void setClipboardListener(boolean value) {
		// Requires App.sActivity to be set; there is no null check here. The application's clipboard
		// service outlives the activity, so disabling removes the listener that enabling added.
		ClipboardManager clipboard = (ClipboardManager) App.sActivity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// Repeated calls with the same value change nothing, because clipListener records whether
		// a listener is registered.
		if (value)
		{
			if (clipListener == null)
			{
				clipListener = Clipboard::NativeOnClipboardChange;
				clipboard.addPrimaryClipChangedListener(clipListener);
			}
		}
		else
		{
			if (clipListener != null)
			{
				clipboard.removePrimaryClipChangedListener(clipListener);
				clipListener = null;
			}
		}
	}
}
