/*
 * Encrypts, stores, reads back and deletes small strings under user verification on Android, and
 * reports each outcome to native code. Each value is AES-encrypted with a fresh key that is
 * imported into the Android key store under the same name as its SharedPreferences entry. The
 * preferences entry holds the key protection method and the IV plus ciphertext. Reads parse that
 * entry, show a biometric prompt, a fingerprint dialog or the device credential screen depending
 * on the method, and decrypt on success. Results use 0 for success, 1 for cancel and 2 for error,
 * and pass the caller's request id back through the native completion methods.
 */
package com.e1c.mobile;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class Biometrics {

	/**
	 * Receives 0 for success, 1 for cancel or 2 for error, with a message only in some error
	 * cases.
	 */
	interface ResultCallback {
		void onResult(int resultCode, String error);
	}

	/**
	 * Returns null below Lollipop, so callers must handle a missing manager.
	 */
	private static KeyguardManager getKeyguardManager() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return (KeyguardManager)App.sActivity.getSystemService(Context.KEYGUARD_SERVICE);
		}
		return null;
	}

	private static boolean isDeviceSecure() {
		KeyguardManager kgm = getKeyguardManager();
		if (kgm != null) {
			return kgm.isKeyguardSecure();
		}
		return false;
	}

	private static FingerprintManager getFingerprintManager() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (FingerprintManager)App.sActivity.getSystemService(Context.FINGERPRINT_SERVICE);
		}
		return null;
	}

	/**
	 * Below Marshmallow, permissions are granted at install time, so this always returns true
	 * there.
	 */
	private static boolean hasPermission(@NonNull String permission)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (App.sActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} else
			return true;
		return false;
	}

	/**
	 * Needs the manager, the USE_FINGERPRINT permission, hardware and at least one enrolled
	 * fingerprint; any missing one gives false.
	 */
	private static boolean isFingerprintAvailable() {
		FingerprintManager fm = getFingerprintManager();
		if (fm != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (hasPermission(permission.USE_FINGERPRINT))
					return fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
			}
		}
		return false;
	}

	/**
	 * Only API 28 and later can answer true; below that there is no BiometricPrompt class to use.
	 */
	private static boolean isBiometricPromptAvailable()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			if (hasPermission(permission.USE_BIOMETRIC)) {
				// From API 29 authenticate() with a cancelled signal returns with no callback, so
				// BiometricManager answers there
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					return App.sActivity.getSystemService(BiometricManager.class).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
				// On API 28 seems only this way to check: show fictive biometric prompt and interrupt it
				final Object[] errorResult = new Object[]{0, null};
				final Executor executor = new Executor() {
					@Override
					public void execute(Runnable command) {
						command.run();
					}
				};
				BiometricPrompt prompt = new BiometricPrompt.Builder(App.sActivity)
						.setTitle("Test")
						.setNegativeButton("Test", executor, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.build();
				BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
					@Override
					public void onAuthenticationError(int errorCode, CharSequence errString) {
						errorResult[0] = errorCode;
						errorResult[1] = errString;
					}

					@Override
					public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
					}
				};
				// The signal is cancelled before authenticate(), so the probe prompt is
				// interrupted at once instead of waiting for the user.
				CancellationSignal cancellationSignal = new CancellationSignal();
				cancellationSignal.cancel();
				try {
					prompt.authenticate(cancellationSignal, executor, callback);
					// The executor runs callbacks inline, so an error delivered during
					// authenticate() is already in errorResult[] here. errorResult[0] stays 0 only if
					// onAuthenticationError did not run, so any reported error or exception counts
					// as unavailable.
					return Integer.valueOf(0).equals(errorResult[0]);
				} catch (Exception ignored) {
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	@Keep
	static public boolean isVerificationMethodSupported(int verificationMethod) {
		// Any usable biometric makes every method count as supported, including method 1, even
		// when no secure lock screen is set.
		if (isFingerprintAvailable() || isBiometricPromptAvailable())
			return true;
		// Method 1 is the device credential path (see beginVerification), so it also counts as
		// supported when the keyguard is secure.
		if (verificationMethod == 1)
			return isDeviceSecure();
		return false;
	}

	@SuppressWarnings("unused")
	@Keep
	static public boolean isProtectionMethodSupported(int protectionMethod, int verificationMethod) {
		// Cases 0 and 1 need no user verification, so they are always accepted.
		switch (protectionMethod) {
		case 0:
			return true;
		case 1:
			return true;
		case 2:
			// For verification method 1 the key only needs a recent unlock, so the key store probe
			// is skipped; the biometric path needs a key store that accepts auth-bound keys.
			return isVerificationMethodSupported(verificationMethod)
					&& (verificationMethod == 1 || isKeyStoreProtectionSupported());
		default:
			return false;
		}
	}

	@SuppressWarnings("unused")
	@Keep
	static public int getCurrentBiometricVerificationMethod()
	{
		try
		{
			// The setting is read by name; if it is absent or unreadable, getInt throws and the
			// code falls through to the hardware checks below.
			int biometricPromptType = Settings.Secure.getInt(App.sActivity.getContentResolver(), "biometrics_prompt_type");
			switch (biometricPromptType)
			{
				case -1: 
					return 0;
				case 1: 
					return 1;
				case 2: 
					return 2;
				default: 
					return 3;
			}
		}
		catch (Exception ex)
		{}
		// Fingerprint is checked before BiometricPrompt, so a device with both reports 1.
		if (isFingerprintAvailable())
			return 1;
		if (isBiometricPromptAvailable())
			return 2;
		return 0;
	}

	/**
	 * Supplies the prompt title; any lookup failure gives an empty title instead of an exception.
	 */
	private static String getAppLabel() {
		try {
			PackageManager pm = App.sActivity.getPackageManager();
			ApplicationInfo ainfo = pm.getApplicationInfo(App.sActivity.getPackageName(), 0);
			return pm.getApplicationLabel(ainfo).toString();
		}
		catch (Exception e) {}
		return "";
	}

	/**
	 * load(null) initialises the Android key store provider, which needs no stream or password.
	 */
	private static KeyStore loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		return keyStore;
	}

	/**
	 * Probes support by importing a throwaway AES key that requires user authentication and then
	 * deleting it; any exception, such as the key store refusing the entry, gives false.
	 */
	private static boolean isKeyStoreProtectionSupported() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				KeyStore keyStore = loadKeyStore();
				KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
				generator.init(256);
				SecretKey key = generator.generateKey();
				KeyProtection.Builder builder = new KeyProtection.Builder(
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
				builder.setUserAuthenticationRequired(true);
				KeyProtection protection = builder.build();
				String keyName = "CB290078-8E1B-4773-88DF-4C5B8D88759D";
				// Removing any leftover entry first makes setEntry a fresh import rather than
				// depending on replace behaviour.
				if (keyStore.containsAlias(keyName))
					keyStore.deleteEntry(keyName);
				keyStore.setEntry(keyName, new KeyStore.SecretKeyEntry(key), protection);
				keyStore.deleteEntry(keyName);
				return true;
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * The fingerprint prompt used on Marshmallow through Oreo: it shows a dialog, runs
	 * FingerprintManager authentication and reports once through the callback. Create it, set the
	 * title, description and callback, then call authenticate(), which also shows the dialog.
	 */
	public static class FingerprintDialogFragment extends DialogFragment
			implements DialogInterface.OnClickListener {

		/**
		 * The signal is created once per fragment, so each fragment supports a single
		 * authentication.
		 */
		private CancellationSignal cancellationSignal;
		private FingerprintManager fingerprintManager;
		private String title;
		private String description;
		private TextView errorView;
		private ImageView iconView;
		private TextView descriptionView;
		private Dialog dialog;
		private int errorColor;
		private int helpColor;
		private Context context;
		private ResultCallback callback;
		/**
		 * Icon state: 0 before the first update, 1 for the fingerprint icon, 2 for the error icon.
		 */
		private int state;

		/**
		 * All dialog UI changes from authentication callbacks go through this handler, which also
		 * delays the reset and the final dismiss.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				// Message 1 is a recoverable error or hint; it shows red text and schedules a
				// reset to the touch prompt after 2 seconds.
				case 1:
					updateIcon(2);
					errorView.setTextColor(errorColor);
					errorView.setText((CharSequence)msg.obj);
					// Dropping any earlier reset restarts the 2-second timer, so a quick second
					// error stays visible for its full time.
					removeMessages(4);
					sendMessageDelayed(obtainMessage(4), 2000);
					break;
				// Message 2 is a terminal error; it shows the text and, after 2 seconds, dismisses
				// the dialog with result 2 and the same text.
				case 2:
					updateIcon(2);
					errorView.setTextColor(errorColor);
					errorView.setText((CharSequence)msg.obj);
					removeMessages(4);
					// This pending reset is removed so it cannot switch the text back before the
					// dismiss runs.
					sendMessageDelayed(obtainMessage(3, 2, 0, msg.obj), 2000);
					break;
				// arg1 carries the result code: 0 from success, 2 from a terminal error.
				case 3: // dismiss
					dismiss();
					callback.onResult(msg.arg1, msg.obj != null ? msg.obj.toString() : null);
					break;
				// Restores the fingerprint icon and the default text colour captured in
				// onCreateDialog.
				case 4: // reset
					updateIcon(1);
					errorView.setTextColor(helpColor);
					errorView.setText(Utils.NativeLoadString("IDS_TOUCH_SENSOR"));
					break;
				}
			}
		};

		@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
		private Drawable selectIcon(int fromState, int toState) {
			int iconRes = 0;
			if ((fromState == 0 && toState == 1) || (fromState == 1 && toState == 2))
				iconRes = R.drawable.fingerprint_dialog_fp_to_error;
			else if ((fromState == 2 && toState == 1) || (fromState == 1 && toState == 3))
				iconRes = R.drawable.fingerprint_dialog_error_to_fp;
			else
				return null;
			return context.getDrawable(iconRes);
		}

		/**
		 * state changes only when a drawable is chosen, so an unsupported move such as 2 to 2
		 * keeps the old state.
		 */
		private void updateIcon(int newState) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Drawable fromDrawable = selectIcon(state, newState);
				if (fromDrawable == null)
					return;
				AnimatedVectorDrawable animation = null;
				if (fromDrawable instanceof AnimatedVectorDrawable)
					animation = (AnimatedVectorDrawable)fromDrawable;
				iconView.setImageDrawable(fromDrawable);
				// The animation runs only when the error look changes; the first move 0 to 1 just
				// sets the drawable, so it shows without playing.
				if (animation != null) {
					boolean wasError = state == 2;
					boolean isError = newState == 2;
					if (wasError != isError)
						animation.start();
				}
				state = newState;
			}
		}

		/**
		 * Can be called before the dialog exists; the stored title is then applied in
		 * onCreateDialog.
		 */
		public void setTitle(String title) {
			this.title = title;
			if (getDialog() != null)
				getDialog().setTitle(title != null ? title : "");
		}

		public void setDescription(String description) {
			this.description = description;
			if (descriptionView != null)
				descriptionView.setText(description != null ? description : "");
		}

		public void setCallback(ResultCallback callback) {
			this.callback = callback;
		}

		/**
		 * The manager is fetched here, so authenticate() relies on Marshmallow or later, where it
		 * is not null.
		 */
		public FingerprintDialogFragment() {
			this.cancellationSignal = new CancellationSignal();
			this.fingerprintManager = Biometrics.getFingerprintManager();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps the running authentication, signal and callback across
			// configuration changes; non-cancelable means only Cancel or an authentication result
			// closes the dialog.
			setRetainInstance(true);
			setCancelable(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
		}

		/**
		 * The views are looked up here, so the handler and setDescription can only update them
		 * after the dialog is created.
		 */
		@RequiresApi(Build.VERSION_CODES.M)
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			context = getContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title != null ? title : "");
			builder.setNegativeButton(Utils.NativeLoadString("IDS_CANCEL"), this);
			View dialogView = LayoutInflater.from(context).inflate(R.layout.fingerprint_dialog_layout, null);
			descriptionView = dialogView.findViewById(R.id.fingerprint_description);
			iconView = dialogView.findViewById(R.id.fingerprint_icon);
			errorView = dialogView.findViewById(R.id.fingerprint_error);
			errorView.setText(Utils.NativeLoadString("IDS_TOUCH_SENSOR"));
			errorColor = Color.RED;
			// Read before any error is shown, so it captures the layout's normal text colour for
			// resets.
			helpColor = errorView.getCurrentTextColor();
			if (description != null)
				descriptionView.setText(description);
			builder.setView(dialogView);
			dialog = builder.create();
			return dialog;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Resetting to 0 makes updateIcon(1) always find a drawable, even after the fragment
			// resumes again.
			state = 0;
			updateIcon(1);
		}

		/**
		 * Cancelling the signal makes the fingerprint service report a cancel error, which the
		 * authentication callback turns into result 1.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE)
				cancellationSignal.cancel();
		}

		/**
		 * A null cipher runs plain authentication without a crypto object; a cipher binds success
		 * to unlocking that cipher for decryption.
		 */
		public void authenticate(Cipher cipher) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				fingerprintManager.authenticate(
						cipher != null ? new FingerprintManager.CryptoObject(cipher) : null, 
						cancellationSignal, 
						0, 
						new FingerprintManager.AuthenticationCallback() {
			                @Override
			                public void onAuthenticationError(int errorCode, CharSequence errString) {
			                    super.onAuthenticationError(errorCode, errString);
			                    switch (errorCode)
			                    {
			                        // Cancellations skip the handler and report result 1 at once,
			                        // with no error text.
			                        case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
			                        case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED: 
			                            dismiss();
			                            callback.onResult(1, null);
			                            break;
			                        default: 
			                            handler.obtainMessage(2, errorCode, 0, errString).sendToTarget();
			                            break;
			                    }
			                }
			                @Override
			                public void onAuthenticationFailed() {
			                    super.onAuthenticationFailed();
			                    handler.obtainMessage(1, Utils.NativeLoadString("IDS_FINGERPRINT_NOT_RECOGNIZED")).sendToTarget();
			                }
			                @Override
			                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
			                    super.onAuthenticationHelp(helpMsgId, helpString);
			                    handler.obtainMessage(1, helpString).sendToTarget();
			                }
			                @Override
			                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			                    super.onAuthenticationSucceeded(result);
			                    // Result 0 goes through the handler so dismiss and callback run on
			                    // its thread.
			                    handler.obtainMessage(3, 0, 0).sendToTarget();
			                }
			            }, null);
				// An empty tag is used; the fragment is not looked up again by tag.
				show(App.sActivity.getFragmentManager(), "");
			}
        }
	}

	/**
	 * Holds the single callback that waits for the device credential screen; only one such request
	 * can be pending at a time.
	 */
	private static ResultCallback pendingCallback = null;

	private static void showDeviceCredentialPrompt(@NonNull String description, @NonNull ResultCallback callback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				KeyguardManager kgm = getKeyguardManager();
				if (kgm != null)
				{
					// A newer request replaces the pending one, and the replaced caller gets
					// result 1 so it is not left waiting.
					ResultCallback old = pendingCallback;
					pendingCallback = callback;
					if (old != null)
						old.onResult(1, null);
					// onActivityResult delivers the outcome of this screen.
					Intent intent = kgm.createConfirmDeviceCredentialIntent(getAppLabel(), description);
					App.sActivity.startActivityForResult(intent, 6000);
					return;
				}
			}
			catch (Exception e) {
				callback.onResult(2, e.getLocalizedMessage());
				return;
			}
		}
		callback.onResult(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"));
	}

	/**
	 * Ignores the request code and data; it reports RESULT_OK as 0 and anything else, such as a
	 * back press, as 1.
	 */
	public static void onActivityResult(Intent data, int resultCode) {
		ResultCallback pendingCallback = Biometrics.pendingCallback;
		// The slot is cleared before the callback runs, so a callback that starts a new prompt
		// keeps its own pending entry.
		Biometrics.pendingCallback = null;
		if (pendingCallback != null)
			pendingCallback.onResult(resultCode == Activity.RESULT_OK ? 0 : 1, null);
	}

	/**
	 * Picks the system BiometricPrompt on Pie and later, the fingerprint dialog on Marshmallow
	 * through Oreo, and reports result 2 below that; any exception while setting up also becomes
	 * result 2 with its message.
	 */
	private static void showAuthPrompt(final Cipher cipher, @NonNull String description, @NonNull final ResultCallback callback)
	{
		try
		{
			String title = getAppLabel();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				Context context = App.sActivity;
				final String cancelText = Utils.NativeLoadString("IDS_CANCEL");
				final CancellationSignal cancellationSignal = new CancellationSignal();
				// The negative button reports result 1 itself in addition to cancelling the
				// signal.
				BiometricPrompt prompt = new BiometricPrompt.Builder(context)
						.setTitle(title)
						.setDescription(description)
						.setNegativeButton(cancelText, App.sActivity.getMainExecutor(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										cancellationSignal.cancel();
										callback.onResult(1, null);
									}
								})
						.build();
				// Cancel errors map to result 1; every other error code maps to result 2 with the
				// system message.
				BiometricPrompt.AuthenticationCallback authCallback = new BiometricPrompt.AuthenticationCallback() {
						@Override
						public void onAuthenticationError(int errorCode, CharSequence errString) {
							if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
									|| errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
								callback.onResult(1, null);
							else
								callback.onResult(2, (String)errString);
						}
						@Override
						public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
							callback.onResult(0, null);
						}
					};
				if (cipher != null)
					prompt.authenticate(
							new BiometricPrompt.CryptoObject(cipher),
							cancellationSignal, App.sActivity.getMainExecutor(), authCallback);
				else
					prompt.authenticate(
							cancellationSignal, App.sActivity.getMainExecutor(), authCallback);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// Title, description and callback must be set before authenticate(), which shows
				// the dialog.
				FingerprintDialogFragment fragment = new FingerprintDialogFragment();
				fragment.setTitle(title);
				fragment.setDescription(description);
				fragment.setCallback(callback);
				fragment.authenticate(cipher);
			}
			else
				callback.onResult(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"));
		}
		catch (Exception e)
		{
			callback.onResult(2, e.getLocalizedMessage());
		}
	}

	@SuppressWarnings("unused")
	@Keep
	static public void beginVerification(final int method, @NonNull final String description, final long callbackRequestId) {
		// The support check runs on the caller's thread; prompts are then built on the UI thread,
		// which they require.
		if (!isVerificationMethodSupported(method)) {
			verificationFinished(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"), callbackRequestId);
			return;
		}
		final ResultCallback callback = new ResultCallback() {
			public void onResult(int resultCode, String error) {
				verificationFinished(resultCode, error, callbackRequestId);
			}
		};
		App.sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Method 0 is biometric and needs Marshmallow or later; method 1 is the device
				// credential and needs Lollipop or later. Any other value, or too old a release,
				// ends with result 2.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && method == 0)
					showAuthPrompt(null, description, callback);
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && method == 1)
					showDeviceCredentialPrompt(description, callback);
				else
					verificationFinished(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"), callbackRequestId);
			}
		});
	}

	// Result format: "<key protection method>,<base64 of IV followed by ciphertext>"
	private static String encryptAndStore(String key, String data, int protectionMethod, int verificationMethod) throws Exception {
		// Key protection method: 0 none, 1 unlocked device, 2 authentication on every use, 3
		// authentication valid for 5 seconds. For example, protectionMethod 2 with
		// verificationMethod 1 stores method 3.
		byte[] dataBytes = data.getBytes("UTF-8");
		KeyStore keyStore = loadKeyStore();
		StringBuffer resultData = new StringBuffer();
		int keyProtectionMethod = 0;
		if (protectionMethod == 1)
			keyProtectionMethod = 1;
		else if (protectionMethod == 2) {
			if (verificationMethod == 1)
				keyProtectionMethod = 3;
			else
				keyProtectionMethod = 2;
		}
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
		generator.init(256);
		SecretKey secretKey = generator.generateKey();
		KeyProtection protection = null;
		// Below Marshmallow protection stays null, so the key is imported without any use
		// restrictions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			KeyProtection.Builder builder = new KeyProtection.Builder(
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
			if (keyProtectionMethod == 2)
				builder.setUserAuthenticationRequired(true);
			else if (keyProtectionMethod == 3)
			{
				builder.setUserAuthenticationRequired(true);
				// The device credential path cannot pass a CryptoObject, so the key has to stay
				// usable for a short time after the credential screen succeeds.
				builder.setUserAuthenticationValidityDurationSeconds(5);
			}
			else if (keyProtectionMethod == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				builder.setUnlockedDeviceRequired(true);
			
			protection = builder.build();
		}
		// The key store alias equals the preferences key, so storing again under the same key
		// replaces the old key.
		if (keyStore.containsAlias(key))
			keyStore.deleteEntry(key);
		keyStore.setEntry(key, new KeyStore.SecretKeyEntry(secretKey), protection);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		// Encryption uses the in-memory key generated above, not the key store entry, so even
		// auth-bound keys can encrypt without a prompt; init with no IV makes the cipher generate
		// a random one.
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The IV comes first; beginGetData reads its first 16 bytes back as the IV, which is the
		// AES block size.
		baos.write(cipher.getIV());
		baos.write(cipher.doFinal(dataBytes));
		if (resultData.length() > 0)
			resultData.append(',');
		resultData.append(keyProtectionMethod);
		resultData.append(',');
		resultData.append(Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
		return resultData.toString();
	}

	@SuppressWarnings("unused")
	@Keep
	public static boolean containsKey(String key)
	{
		// Checks only the preferences entry, not whether the key store entry still exists.
		return App.sActivity.getPreferences(Context.MODE_PRIVATE).contains(key);
	}

	@SuppressWarnings("unused")
	@Keep
	static public void beginPutData(String key, String data, int protectionMethod, int verificationMethod, long callbackRequestId) {
		// The key store import happens before the preferences write, so a failed import leaves any
		// earlier stored value in preferences.
		if (!isProtectionMethodSupported(protectionMethod, verificationMethod))
			putDataComplete(2, Utils.NativeLoadString("IDS_PROTECTION_METHOD_NOT_SUPPORTED"), callbackRequestId);
		else {
			try
			{
				SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
				String resultData = encryptAndStore(key, data, protectionMethod, verificationMethod);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(key, resultData);
				// commit() writes synchronously, so success is reported only after the write
				// finishes.
				editor.commit();
				putDataComplete(0, null, callbackRequestId);
			}
			catch (Exception e)
			{
				putDataComplete(2, e.getLocalizedMessage(), callbackRequestId);
			}
		}	
	}

	/**
	 * Used below Pie in place of the unlocked-device key flag; isInteractive is used from KitKat
	 * Watch onward.
	 */
	private static boolean isScreenOn() {
		PowerManager pm = (PowerManager)App.sActivity.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			isScreenOn = pm.isInteractive();
		else
			isScreenOn = pm.isScreenOn();
		return isScreenOn;
	}

	/**
	 * Passing null as the password is how Android key store entries are read.
	 */
	private static Cipher createDecryptCipher(KeyStore keyStore, String alias, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException {
		SecretKey secretKey = (SecretKey)keyStore.getKey(alias, null);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
		return cipher;
	}

	/**
	 * A wrong key or corrupted data throws from doFinal, so the caller reports the error instead
	 * of returning data.
	 */
	private static void decryptAndComplete(Cipher cipher, byte[] encryptedData, long callbackRequestId) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
		byte[] decryptedData = cipher.doFinal(encryptedData);
		getDataComplete(0, null, new String(decryptedData, "UTF-8"), callbackRequestId);
	}

	@SuppressWarnings("unused")
	@Keep
	static public void beginGetData(final String key, final String description, final long callbackRequestId) {
		SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
		String keyData = preferences.getString(key, "");
		// A missing key yields an empty string, which splits to a single empty part; parseInt then
		// throws and the read is reported as not found.
		String[] split = keyData.split(",");
		final int parsedMethod;
		final byte[] encryptedData;
		try
		{
			parsedMethod = Integer.parseInt(split[0]);
			encryptedData = Base64.decode(split[1], Base64.DEFAULT);
		}
		catch (Exception e)
		{
			getDataComplete(2, Utils.NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND"), null, callbackRequestId);
			return;
		}
		// Keys for method 1 carry the unlocked-device flag only from Pie, so older releases refuse
		// the read while the screen is off.
		if (parsedMethod == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !isScreenOn())
		{
			getDataComplete(2, Utils.NativeLoadString("IDS_VERIFICATION_SCREEN_LOCKED"), null, callbackRequestId);
			return;
		}
		// Method 2 values need an auth-bound key, which these releases cannot check, so they are
		// treated as not found.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && parsedMethod == 2) {
			getDataComplete(2, Utils.NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND"), null, callbackRequestId);
			return;
		}
		try
		{
			final KeyStore keyStore = loadKeyStore();
			final byte[] iv = new byte[16];
			System.arraycopy(encryptedData, 0, iv, 0, iv.length);
			// For example, 48 decoded bytes give a 16-byte IV and 32 bytes of ciphertext; fewer
			// than 16 bytes throw and report result 2.
			final byte[] encrypted = new byte[encryptedData.length - iv.length];
			System.arraycopy(encryptedData, iv.length, encrypted, 0, encrypted.length);
			// For method 3 the cipher is created only after the credential screen succeeds,
			// because the key is usable only in the 5 seconds after authentication.
			final Cipher cipher = parsedMethod != 3 ? 
					createDecryptCipher(keyStore, key, iv) : null;
			final ResultCallback resultCallback = new ResultCallback() {
				public void onResult(int resultCode, String errorText) {
					switch (resultCode)
					{
					// A decrypt failure here falls through on purpose to case 2, reporting the
					// exception message as the error.
					case 0:
						try {
							Cipher decryptCipher = cipher != null ? cipher : createDecryptCipher(keyStore, key, iv);
							decryptAndComplete(decryptCipher, encrypted, callbackRequestId);
							break;
						}
						catch (Exception e) {
							errorText = e.getLocalizedMessage();
						}
					case 2:
						getDataComplete(2, errorText, null, callbackRequestId);
						break;
					case 1:
						getDataComplete(1, null, null, callbackRequestId);
						break;
					}
				}
			};
			App.sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Method 2 passes the cipher so that biometric success unlocks it; methods 0
					// and 1 need no prompt and decrypt at once.
					if (parsedMethod == 2)
						showAuthPrompt(cipher, description, resultCallback);
					else if (parsedMethod == 3)
						showDeviceCredentialPrompt(description, resultCallback);
					else
						resultCallback.onResult(0, null);
				}
			});
		}
		catch (Exception e)
		{
			getDataComplete(2, e.getLocalizedMessage(), null, callbackRequestId);
		}
	}

	@SuppressWarnings("unused")
	@Keep
	static public void beginDeleteData(String key, long callbackRequestId) {
		SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
		String error;
		// A missing preferences entry is reported as not found, and the key store is not touched.
		if (preferences.contains(key)) {
			try {
				KeyStore keyStore = loadKeyStore();
				// The key store entry is removed before the preferences entry; if removal throws,
				// the preferences entry stays and result 2 is reported.
				if (keyStore.containsAlias(key))
					keyStore.deleteEntry(key);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove(key);
				editor.commit();
				deleteDataComplete(0, null, callbackRequestId);
				return;
			}
			catch (Exception e) {
				error = e.getLocalizedMessage();
			}
		}
		else
			error = Utils.NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND");
		deleteDataComplete(2, error, callbackRequestId);
	}

	/**
	 * Native completion hooks; each passes the caller's callbackRequestId back unchanged with the
	 * result code.
	 */
	private native static void verificationFinished(int resultCode, String errorString, long callbackRequestId);
	private native static void putDataComplete(int resultCode, String errorString, long callbackRequestId);
	private native static void getDataComplete(int resultCode, String errorString, String data, long callbackRequestId);
	private native static void deleteDataComplete(int resultCode, String errorString, long callbackRequestId);
}
