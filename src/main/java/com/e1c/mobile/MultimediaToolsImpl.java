/*
 * Connects native code to Android audio services: it plays notification alerts with vibration,
 * plays audio files or bundled MP3 assets, speaks text through text-to-speech, and records the
 * microphone either to an AAC file or as raw PCM handed to native code. Each instance keeps a
 * native pointer and reports events back through static native callbacks: audio finished, speech
 * finished, engine ready and recording stopped. A music player and an alert player each get their
 * own audio focus listener, which pauses, ducks or stops them, while speech uses a focus listener
 * with no player. Text is cut into pieces of at most 300 characters, and only one piece is queued
 * at a time. The instance registers for activity lifecycle events so that going to the background
 * can stop playback or pause recording, and freeResources releases everything and unregisters.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.annotation.Keep;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Registered with App.sActivity as a lifecycle listener, so the activity calls onPause, onResume,
 * onStop and onDestroy on it.
 */
public class MultimediaToolsImpl implements App.LifecycleListener {
	public static native boolean NativeTryLockDevices(int audioOutput, int audioInput);
	public static native void NativeUnlockDevices(int deviceMask);
	
	/**
	 * Each player has its own focus listener, so a focus change acts only on the stream that asked
	 * for focus.
	 */
	private AudioFocusListener musicFocusListener;
	/**
	 * Has no player, which tells the listener to act on speech; it is created only in the engine
	 * init callback.
	 */
	private AudioFocusListener ttsFocusListener;
	private AudioFocusListener alertFocusListener;
	
	private MediaPlayer musicPlayer;
	private MediaPlayer alertPlayer;
	
	private TextToSpeech tts;

	/**
	 * Held as Object because initTts builds it by reflection.
	 */
	private Object ttsProgressListener;
	/**
	 * Index into pendingSentences of the next piece to queue; its decimal string is also that
	 * piece's utterance id.
	 */
	private int utteranceIndex;
    /**
     * Utterance id whose completion ends text playback; it is -1 when the text produced no pieces.
     */
    private int lastUtteranceIndex;
	private List<String> pendingSentences;
	/**
	 * The four-argument speak(CharSequence, int, Bundle, String), looked up on Lollipop and later;
	 * when null, the older HashMap form is used.
	 */
	private Method speakMethod;
	
	private AudioManager audioManager;
	private Vibrator vibrator;
	/**
	 * Stays false unless hasVibrator returned true, and every vibration path checks it.
	 */
	private boolean vibratorAvailable;
	/**
	 * Opaque handle passed back unchanged to every native callback.
	 */
	private long nativePtr;

	/**
	 * Read by onStop: a false value stops speech or audio when the activity stops.
	 */
	private boolean keepTextPlayback;
	private boolean keepAudioPlayback;

	private File tempFile;
	/**
	 * Deleted when the current music playback completes, is stopped, or loses focus for a while,
	 * and then cleared.
	 */
	private File audioFileToDelete;

	/**
	 * When set, onPause and onResume pause and resume recording.
	 */
	private boolean keepRecordingInBackground;
	private boolean useForegroundService;
	private boolean recordingPaused;

	/**
	 * Format 0 uses mediaRecorder and format 1 uses pcmRecorder; a non-null one makes
	 * startAudioRecording skip creating another.
	 */
	private MediaRecorder mediaRecorder;
	private AudioRecorderThread pcmRecorder;
	
	@Keep
	public MultimediaToolsImpl(long nativePtr) {
		// Needs App.sActivity to be set, because every service lookup and asset load goes through
		// it.
		audioManager = (AudioManager)App.sActivity.getSystemService(Activity.AUDIO_SERVICE);
		
		musicPlayer = new MediaPlayer();
		musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Releases focus and reports the final position in whole seconds, so 12345 ms is
				// reported as 12.
				audioManager.abandonAudioFocus(musicFocusListener);
				NativePlayAudioComplete(MultimediaToolsImpl.this.nativePtr, mp.getCurrentPosition() / 1000);
				if (audioFileToDelete != null) {
					audioFileToDelete.delete();
					audioFileToDelete = null;
				}
			}
		});
		musicFocusListener = new AudioFocusListener(musicPlayer);
		
		alertPlayer = new MediaPlayer();
		alertPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		alertPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// An alert finishing only gives focus back; native code gets no callback for
				// alerts.
				audioManager.abandonAudioFocus(alertFocusListener);
			};
		});
		alertFocusListener = new AudioFocusListener(alertPlayer);
		
		vibrator = (Vibrator)App.sActivity.getSystemService(Activity.VIBRATOR_SERVICE);
		vibratorAvailable = false;
		// hasVibrator is looked up by reflection, and any failure leaves vibratorAvailable false,
		// which disables vibration.
		try {
			Method hasVibratorMethod = Vibrator.class.getMethod("hasVibrator");
			vibratorAvailable = (Boolean)hasVibratorMethod.invoke(vibrator);
		} catch (Throwable ex) {			
		}

		this.nativePtr = nativePtr;
		tempFile = null;
		audioFileToDelete = null;
		
		App.sActivity.addLifecycleListener(this);
	}
	
	/**
	 * Queues the piece at utteranceIndex with that index as its id, then advances the index.
	 * playText calls it for piece 0 and each completion callback calls it for the next piece, so
	 * the engine never holds more than one piece. The caller must make sure utteranceIndex is
	 * below pendingSentences.size().
	 */
	private void speakNextSentence() {
		String sentence = pendingSentences.get(utteranceIndex);
		if (speakMethod != null) {
			Object[] args = new Object[4];
			args[0] = sentence;
			args[1] = TextToSpeech.QUEUE_ADD;
			args[2] = null;
			args[3] = String.valueOf(utteranceIndex);
			try {
				speakMethod.invoke(tts, args);
			} catch (Throwable ex) {				
			}
		} else {
			// The older API takes the utterance id through a parameter map instead of a separate
			// argument.
			@SuppressWarnings("deprecation")
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(utteranceIndex));
			tts.speak(sentence, TextToSpeech.QUEUE_ADD, params);
		}
		utteranceIndex++;
	}

	@SuppressWarnings("deprecation")
	private Locale findLocale(String languageID) {
		Locale result = null;
		
		result = languageID.isEmpty() ? Locale.getDefault() : Utils.parseLocale(languageID);
		if (!isLocaleAvailable(result)) {
			result = null;
		}
		
		return result;
	}

	private boolean isLocaleAvailable(Locale locale) {
		// Any other result counts as available, including support for only the language without
		// the country.
		return tts.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA
			&& tts.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED;
	}

	private boolean prepareSoundAsset(String sound, MediaPlayer mediaPlayer) {
		return prepareSoundAssetFrom(sound, mediaPlayer, "sounds");
	}

	/**
	 * Builds the asset name from folder and sound, so "ding" in "sounds" becomes
	 * "sounds/ding.mp3", then prepares the player synchronously. Only an IOException, such as a
	 * missing asset, gives false.
	 */
	private boolean prepareSoundAssetFrom(String sound, MediaPlayer mediaPlayer, String path) {
		boolean result = true;
		String assetName;
		
		try {
			assetName = String.format("%s/%s.mp3", path, sound);
			AssetFileDescriptor afd = App.sActivity.getAssets().openFd(assetName);
			// A MediaPlayer takes a new data source only after reset, which also drops anything
			// prepared earlier.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mediaPlayer.prepare();
		} catch (IOException e) {
			result = false;
		}
		
		return result;
	}

	/**
	 * Resets the player, then prepares it synchronously from a content or file URI. Any of the
	 * four caught exceptions gives false, and the player then has no usable source.
	 */
	private boolean prepareSoundUri(Uri sound, MediaPlayer mediaPlayer) {
		boolean result = true;
		
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(App.sActivity, sound);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			result = false;
		} catch (SecurityException e) {
			result = false;
		} catch (IllegalStateException e) {
			result = false;
		} catch (IOException e) {
			result = false;
		}
		
        return result;
	}

	/**
	 * Shared by every notification this class builds.
	 */
	private static final String AUDIO_CHANNEL_ID = "1c_mobile_audio_channel";

	/**
	 * Notification channels exist only from Android O onward. Creating a channel that already
	 * exists with this id does not add a second one.
	 */
	private void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				AUDIO_CHANNEL_ID, "Acme Audio Channel", NotificationManager.IMPORTANCE_DEFAULT);
        
			NotificationManager manager = context.getSystemService(NotificationManager.class);
			manager.createNotificationChannel(channel);
		}
	}

	/**
	 * Uses the app label as the title and the message as the text. Icons come from
	 * PushNotificationService, and the channel is attached only on Android O and later.
	 */
	private Notification buildNotification(Context context, String message) {
		createNotificationChannel(context);
		
		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle(Utils.getAppLabel(context))
				.setContentText(message);
		PushNotificationService.applyIcons(context, builder);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(AUDIO_CHANNEL_ID);
		}
		
		return builder.build();
	}

	/**
	 * The paused notice and the foreground notice share this id, so cancelling the id or calling
	 * stopForeground removes whichever is showing.
	 */
	private static final int RECORDING_NOTIFICATION_ID = 1879048192; // 0x70000000

	private void showRecordingPausedNotification(Context context) {
		// The text comes from the native string table by its key.
		String message = Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED");
		Notification notification = buildNotification(context, message);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(RECORDING_NOTIFICATION_ID, notification);
	}
	
	private void hideRecordingNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(RECORDING_NOTIFICATION_ID);
	}
	
	@SuppressLint("MissingPermission")
	@Keep
	public boolean playSoundAlert(String sound, long[] pattern, boolean fromPlatform) {
		boolean playSound = false;
		
		// Stops an alert that is still sounding, so a new alert replaces it.
		if (alertPlayer.isPlaying()) {
			alertPlayer.stop();
		}
		
		if (sound.equals("defaultSoundAlert")) {
			Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (defaultSound != null && prepareSoundUri(defaultSound, alertPlayer)) {
				playSound = true;
			}
		} else if (!sound.equals("emptySoundAlert")) {
			if (fromPlatform) {
				if (!prepareSoundAssetFrom(sound, alertPlayer, "platform_sounds")) {
					return false;
				}
			} else {
				if (!prepareSoundAsset(sound, alertPlayer)) {
					return false;
				}
			}
			playSound = true;
		}
		
		if (playSound) {
			// Transient focus that allows ducking lets other audio carry on more quietly. If focus
			// is refused, the alert stays silent but vibration still runs.
			int result = audioManager.requestAudioFocus(alertFocusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				alertPlayer.start();
			}
		}

		if (vibratorAvailable) {
            int androidVersion = Utils.getAndroidVersionCode();
            // On Lollipop and later, the vibration is tagged with notification usage through
            // AudioAttributes, all built by reflection. A repeat index of -1 plays the pattern
            // once.
            if (androidVersion >= Build.VERSION_CODES.LOLLIPOP) {
            	try {
					Class<?> audioAttributesClass = Class.forName("android.media.AudioAttributes");
					Class<?> audioAttributesBuilderClass = Class.forName("android.media.AudioAttributes$Builder");
					Object audioAttributesBuilder = audioAttributesBuilderClass.newInstance();
					Method audioAttributesBuilderSetUsage = audioAttributesBuilderClass.getMethod("setUsage", int.class);
					audioAttributesBuilderSetUsage.invoke(audioAttributesBuilder, audioAttributesClass.getField("USAGE_NOTIFICATION").getInt(null));
					Method audioAttributesBuilderBuild = audioAttributesBuilderClass.getMethod("build");
					Object audioAttributes = audioAttributesBuilderBuild.invoke(audioAttributesBuilder);
					Method vibratorVibrate = Vibrator.class.getMethod("vibrate",
							new Class<?>[] { Class.forName("[J"), int.class, audioAttributesClass });
					vibratorVibrate.invoke(vibrator, new Object[] { pattern, -1, audioAttributes });
				} catch (Throwable ex) {
					// Ignore any error during reflection
				}
            } else {
            	vibrator.vibrate(pattern, -1);
            }
		}
		
		return true;
	}
	
	@Keep
	public String requestTempFilePath() {
		try {
			tempFile = File.createTempFile("tempAudioFile", null, App.sActivity.getCacheDir());
		} catch (IOException e) {
			return null;
		}

		return tempFile.getAbsolutePath();
	}

	@Keep
	public boolean playAudio(int offsetSeconds, boolean fromPlatform) {
		return playAudio(tempFile.getAbsolutePath(), offsetSeconds, false, fromPlatform);
	}
	
	@Keep
	public boolean playAudio(String path, int offsetSeconds, boolean fromPlatform) {
		return playAudio(path, offsetSeconds, false, fromPlatform);
	}
	
	@Keep
	public boolean playAudio(String path, int offsetSeconds, boolean keepOnBackground, boolean fromPlatform) {
		boolean result = true;
		
		stopAudioPlayback();
		
		// Whatever tempFile currently refers to is deleted when this playback ends.
		audioFileToDelete = tempFile;
		keepAudioPlayback = keepOnBackground;
		// Platform sounds are MP3 assets in "platform_sounds"; anything else is parsed as a URI.
		if (fromPlatform) {
			if (!prepareSoundAssetFrom(path, musicPlayer, "platform_sounds")) {
				return false;
			}
		} else {
			Uri uri = Uri.parse(path);
			if (!prepareSoundUri(uri, musicPlayer)) {
				return false;
			}
		}
		
		// Requests full, lasting focus, so other apps are expected to stop their music.
		int focusResult = audioManager.requestAudioFocus(musicFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			// The offset is in seconds, so 15 seeks to 15000 ms. Playback starts only when focus
			// is granted; refused focus plays nothing, reports no completion and returns false.
			musicPlayer.seekTo(offsetSeconds * 1000);
			musicPlayer.start();
		} else {
			result = false;
		}
		
		return result;
	}
	
	@SuppressLint("MissingPermission")
	@Keep
	public void playVibro() {
		if (vibratorAvailable) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				vibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
			} else {
				vibrator.vibrate(400);
			}
		}
	}
	
	@Keep
	public void stopAudioPlayback() {
		if (musicPlayer != null && musicPlayer.isPlaying()) {
			musicPlayer.stop();
			audioManager.abandonAudioFocus(musicFocusListener);
			NativePlayAudioComplete(MultimediaToolsImpl.this.nativePtr,
					musicPlayer.getCurrentPosition() / 1000);
			if (audioFileToDelete != null) {
				audioFileToDelete.delete();
				audioFileToDelete = null;
			}
		}
	}

	@Keep
	public int getAudioDuration() {
		return getAudioDuration(tempFile.getAbsolutePath(), false);
	}

	@Keep
	public int getAudioDuration(String path) {
		return getAudioDuration(path, false);
	}

	@Keep
	public int getAudioDuration(String path, boolean fromPlatform) {
		final int failResult = -1;
		int result = failResult;
		final MediaPlayer tempPlayer = new MediaPlayer();
		
		if (fromPlatform) {
			if (prepareSoundAssetFrom(path, tempPlayer, "platform_sounds")) {
				result = tempPlayer.getDuration() / 1000;
				tempPlayer.release();
			}
		} else {
			Uri uri = Uri.parse(path);
			if (prepareSoundUri(uri, tempPlayer)) {
				result = tempPlayer.getDuration() / 1000;
				tempPlayer.release();
			}
		}

		return result;
	}
	
	@SuppressWarnings("deprecation")
	@Keep
	public boolean playText(String text, String localeID, double rate, double pitch, boolean keepOnBackground) {
		boolean result = true;
		
		stopTextPlayback();
		
		int focusResult = audioManager.requestAudioFocus(ttsFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			keepTextPlayback = keepOnBackground;
			Locale ttsLocale = findLocale(localeID);
			// Reset before the locale check, so pendingSentences is non-null after any call that
			// got focus.
			pendingSentences = new ArrayList<String>();
			utteranceIndex = 0;
			if (ttsLocale == null) {
				result = false;
			} else {
				tts.setLanguage(ttsLocale);
				tts.setSpeechRate((float)rate);
				tts.setPitch((float)pitch);
				BreakIterator breakIterator = BreakIterator.getSentenceInstance(ttsLocale);
				// Newlines become spaces so that a line break does not end a sentence by itself.
				text = text.replace('\n', ' ');
				breakIterator.setText(text);
				int sentenceStart = breakIterator.first();
				int sentenceEnd = breakIterator.next();
				while (sentenceEnd != BreakIterator.DONE) {
					// Longer sentences are cut at word boundaries. lastBreakPoint remembers the
					// last boundary within 300 characters of breakPointStart. When the next
					// boundary lies beyond 300, the text up to that boundary is emitted; if there
					// is no such boundary, a hard 300-character cut is made. A 650-character run
					// with no spaces gives pieces of 300, 300 and 50.
					if (sentenceEnd - sentenceStart > 300) {
						BreakIterator wordBreakIterator = BreakIterator.getWordInstance(ttsLocale);
						String hugeSentence = text.substring(sentenceStart, sentenceEnd);
						wordBreakIterator.setText(hugeSentence);
						int breakPointStart = wordBreakIterator.first();
						int breakPointEnd = wordBreakIterator.next();
						int lastBreakPoint = BreakIterator.DONE;
						while (breakPointEnd != BreakIterator.DONE) {
							if (breakPointEnd - breakPointStart > 300) {
								if (lastBreakPoint != BreakIterator.DONE) {
									pendingSentences.add(hugeSentence.substring(breakPointStart, lastBreakPoint));
									breakPointStart = lastBreakPoint;
								} else {
									pendingSentences.add(hugeSentence.substring(breakPointStart, breakPointStart + 300));
									breakPointStart = breakPointStart + 300;
								}
								// breakPointEnd is not advanced here, so the same boundary is
								// checked again against the new start.
								lastBreakPoint = BreakIterator.DONE;
							} else {
								lastBreakPoint = breakPointEnd;
								breakPointEnd = wordBreakIterator.next();
							}
						}
						// Emits the tail from the last cut to the final word boundary.
						if (lastBreakPoint != BreakIterator.DONE) {
							pendingSentences.add(hugeSentence.substring(breakPointStart, lastBreakPoint));
						}
					} else {
						pendingSentences.add(text.substring(sentenceStart, sentenceEnd));
					}

					sentenceStart = sentenceEnd;
					sentenceEnd = breakIterator.next();
				}
				// An empty text gives -1, which matches no utterance id.
				lastUtteranceIndex = pendingSentences.size() - 1;

				int androidVersion = Utils.getAndroidVersionCode();
				// On older versions speakMethod stays null and speakNextSentence uses the
				// map-based speak call.
				if (androidVersion >= Build.VERSION_CODES.LOLLIPOP) {
					try {
						Class<?>[] argTypes = new Class<?>[] { CharSequence.class, int.class, Bundle.class, String.class };
						speakMethod = TextToSpeech.class.getMethod("speak", argTypes);
					} catch (Throwable ex) {
						return false;
					}
				}
				// An empty text has nothing to speak: its playback is complete at once.
				if (pendingSentences.isEmpty())
					NativeOnPlayTextComplete(nativePtr);
				else
					speakNextSentence();
			}
		} else {
			// Refused focus speaks nothing and never reports completion.
			result = false;
		}
		
		return result;
	}
	
	@Keep
	public void stopTextPlayback() {
		if (tts != null && tts.isSpeaking()) {
            lastUtteranceIndex = utteranceIndex - 1;
			tts.stop();
		}
	}
	
	@Keep
	public boolean isTextPlaybackSupported(String localeID) {
		return findLocale(localeID) != null;
	}
	
	@SuppressLint("NewApi")
    @Keep
	public class TTSUtteranceProgressListener extends UtteranceProgressListener {
		@Override
		public void onDone(String utteranceID) {
			if (utteranceID.equals(String.valueOf(lastUtteranceIndex))) {
                pendingSentences.clear();
				NativeOnPlayTextComplete(MultimediaToolsImpl.this.nativePtr);
			} else {
				speakNextSentence();
			}
		}

		@Override
		public void onError(String utteranceID) {
            pendingSentences.clear();
			NativeOnPlayTextComplete(MultimediaToolsImpl.this.nativePtr);
		}

		@Override
		public void onStart(String utteranceID) {
		}
	}
	
	@Keep
	public void initTts() {
		tts = new TextToSpeech(App.sActivity, new TextToSpeech.OnInitListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onInit(int status) {
				int androidVersion = Utils.getAndroidVersionCode();
				// From ICE_CREAM_SANDWICH_MR1 the progress listener is built and set by
				// reflection. Older versions use the completion listener below, which applies the
				// same final-id check.
				if (androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					try {
						Constructor<?> ttsProgressListenerCtor = Class
								.forName("com.e1c.mobile.MultimediaToolsImpl$TTSUtteranceProgressListener")
								.getDeclaredConstructors()[0];
						ttsProgressListener = ttsProgressListenerCtor.newInstance(MultimediaToolsImpl.this);
						
						Class<?>[] argTypes = new Class<?>[] { Class.forName("android.speech.tts.UtteranceProgressListener") };
						Method setProgressListener = TextToSpeech.class.getMethod("setOnUtteranceProgressListener", argTypes);
						setProgressListener.invoke(tts, new Object[] { ttsProgressListener });
					} catch (Throwable ex) {		
						// Ignore any error during reflection
					}
				} else {
					tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
						@Override
						public void onUtteranceCompleted(String utteranceID) {
							if (utteranceID.equals(String.valueOf(lastUtteranceIndex))) {
                                pendingSentences.clear();
								NativeOnPlayTextComplete(MultimediaToolsImpl.this.nativePtr);
							} else {
								speakNextSentence();
							}
						}
					});
				}
				ttsFocusListener = new AudioFocusListener();
				NativeTtsInitialized(MultimediaToolsImpl.this.nativePtr);
			}
		});
	}
	
	@Keep
	public void freeResources() {
		if (tts != null) {
			if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				try {
					Class<?>[] argTypes = new Class<?>[] { Class.forName("android.speech.tts.UtteranceProgressListener") };
					Method setProgressListener = TextToSpeech.class.getMethod("setOnUtteranceProgressListener", argTypes);
					setProgressListener.invoke(tts, new Object[] { null });
				} catch (Throwable ex) {	
					// Ignore any error during reflection
				}
			} else {
				tts.setOnUtteranceCompletedListener(null);
			}
			audioManager.abandonAudioFocus(ttsFocusListener);
			stopTextPlayback();
			tts.shutdown();
		}
		if (musicPlayer != null) {
			musicPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(musicFocusListener);
			musicPlayer.stop();
			musicPlayer.release();
			if (audioFileToDelete != null) {
				audioFileToDelete.delete();
				audioFileToDelete = null;
			}
		}
		if (alertPlayer != null) {
			alertPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(alertFocusListener);
			alertPlayer.stop();
			alertPlayer.release();
		}
		
		App.sActivity.removeLifecycleListener(this);
	}

	@Override
	public void onPause() {
		if (keepRecordingInBackground) {
			pauseRecording(App.sActivity);
		}
	}

	@Override
	public void onResume() {
		if (keepRecordingInBackground) {
			resumeRecording(App.sActivity);
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
		if (!keepTextPlayback) {
			stopTextPlayback();
		}
		if (!keepAudioPlayback) {
			stopAudioPlayback();
		}
	}

	@Override
	public void onDestroy() {
		if (useForegroundService) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				if (foregroundService != null) {
					foregroundService.stopForeground(true);
				}
			} else {
				hideRecordingNotification(App.sActivity);
			}
			stopAudioRecording(false);
		}
	}

	@Override
	public void onRotate() {
	}

	@Keep
	public int startAudioRecording(String path, int format, boolean stereo, int sampleRate,
								   int bitRate, boolean keepInBackground, boolean useForegroundService) {
		Utils.logDebug(this + ".startAudioRecording(" + path + ", " + format +
				", " + stereo + ", " + sampleRate + ", " + bitRate + ")");
		int errorCode = 0;

		// The microphone is refused while a call is active.
		int audioMode = audioManager.getMode();
		if (audioMode == AudioManager.MODE_IN_CALL || audioMode == AudioManager.MODE_IN_COMMUNICATION) {
			return 6;
		}

		this.keepRecordingInBackground = keepInBackground;
		this.useForegroundService = useForegroundService;
		recordingPaused = false;

		if (format == 0) {
			if (mediaRecorder == null) {
				try {
					mediaRecorder = new MediaRecorder();
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					mediaRecorder.setAudioSamplingRate(sampleRate);
					mediaRecorder.setAudioEncodingBitRate(bitRate);
					mediaRecorder.setAudioChannels(stereo ? 2 : 1);
					mediaRecorder.setOutputFile(path);

					mediaRecorder.prepare();
					mediaRecorder.start();
				} catch (IllegalStateException e) {
					errorCode = 6;
				} catch (Exception e) {
					errorCode = 5;
					e.printStackTrace();
				}
			}
		} else if (format == 1) {
			if (pcmRecorder == null) {
				int channels = stereo? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
				int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channels,
					AudioFormat.ENCODING_PCM_16BIT);
				// A buffer size error means the device rejects this rate and channel layout.
				if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
					errorCode = 5;
				} else {
					// PCM goes to a stream opened by native code; path is not used for this
					// format.
					OutputStream os = NativeOpenAudioRecordStream(nativePtr);

					try {
						pcmRecorder = new AudioRecorderThread(this, os, sampleRate,
							channels, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
					} catch (IllegalStateException e) {
						errorCode = 6;
					} catch (Exception e) {
						errorCode = 5;
					}
				}
			}
		}

		if (errorCode == 0) {
			// Binding is asynchronous, so foregroundService stays null until onServiceConnected
			// runs.
			if (useForegroundService) {
				Context context = App.sActivity.getApplicationContext();
				Intent intent = new Intent(context, AudioForegroundService.class);
				context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		} else {
			// Clean-up after a failure tells native code about the stop only when keepInBackground
			// was requested.
			stopAudioRecording(keepInBackground);
		}

		return errorCode;
	}

	@Keep
	void stopAudioRecording(boolean notifyNative) {
		Utils.logDebug(this + ".stopAudioRecording()");

		// Unbinding happens only once the service has connected.
		if (useForegroundService && foregroundService != null) {
			App.sActivity.getApplicationContext().unbindService(serviceConnection);
			foregroundService = null;
		}

		if (pcmRecorder != null) {
			pcmRecorder.stopRecording();
			pcmRecorder = null;
		}

		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				// Including RuntimeException while stopping
			}
			mediaRecorder.release();
			mediaRecorder = null;

			if (notifyNative)
				App.sActivity.runOnUiThread(this::notifyRecordingStopped);
		}

	}

	void notifyRecordingStopped() {
		Utils.logDebug(this + ".onStopAudioRecording()");

		NativeOnStopAudioRecording(nativePtr);
	}

	/**
	 * In foreground-service mode, recording carries on: the service is promoted to the foreground
	 * with an "in progress" notice, using microphone type on Android R and later. Before Android P
	 * only the notice is posted. Otherwise the recorder is paused and a "paused" notice is shown.
	 * Returns whether either path counts as paused.
	 */
	boolean pauseRecording(Context context) {
		boolean isAudioPaused = false;

		if (useForegroundService) {
			try {
				if (foregroundService != null) {
					String message = Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_IN_PROGRESS");
					Notification notification = buildNotification(context, message);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						foregroundService.startForeground(RECORDING_NOTIFICATION_ID,
								notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						foregroundService.startForeground(RECORDING_NOTIFICATION_ID, notification);
					} else {
						NotificationManager notificationManager = (NotificationManager)
								context.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(RECORDING_NOTIFICATION_ID, notification);
					}
				}
				// Set even when the service has not connected yet and no notice was shown.
				isAudioPaused = true;
			} catch (Throwable t) {
				// A failure turns off service mode, so the block below pauses the recorder
				// instead.
				useForegroundService = false;
			}
		}

		if (!useForegroundService) {
			if (pcmRecorder != null) {
				pcmRecorder.pauseRecording();
				showRecordingPausedNotification(context);
				recordingPaused = true;
				isAudioPaused = true;
			} else if (mediaRecorder != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					try {
						// pause is looked up by reflection; a failure leaves the recording running
						// and returns false.
						Method method = mediaRecorder.getClass().getDeclaredMethod("pause");
						method.invoke(mediaRecorder);

						showRecordingPausedNotification(context);
						recordingPaused = true;
						isAudioPaused = true;
					} catch (Exception ex) {
					}
				} else {
					// MediaRecorder has no pause API before Android N, so the recording is stopped
					stopAudioRecording(keepRecordingInBackground);
					showRecordingPausedNotification(context);
				}
			}
		}

		return isAudioPaused;
	}

	/**
	 * In service mode, removes the foreground notice, or on versions before P cancels it by id.
	 * Otherwise hides the paused notice and resumes the paused recorder, but only if
	 * pauseRecording marked it paused.
	 */
	void resumeRecording(Context context) {
		if (useForegroundService) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				if (foregroundService != null) {
					foregroundService.stopForeground(true);
				}
			} else {
				hideRecordingNotification(context);
			}
		} else {
			hideRecordingNotification(context);
			if (recordingPaused) {
				if (pcmRecorder != null) {
					pcmRecorder.resumeRecording();
				}
				if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					try {
						Method method = mediaRecorder.getClass().getDeclaredMethod("resume");
						method.invoke(mediaRecorder);
					} catch (Exception ex) {
					}
				}

				recordingPaused = false;
			}
		}
	}

	/**
	 * Passes the buffer and its byte count unchanged to native code together with nativePtr.
	 */
	void writeAudioBuffer(byte[] buffer, int length) {
		NativeWriteAudioBuffer(nativePtr, buffer, length);
	}

	/**
	 * A null player marks speech. Regaining focus restarts music at full volume, ducking lowers
	 * music to 20%, and a transient loss pauses music and reports it as complete, stops an alert,
	 * or stops speech. A lasting loss calls stopAudioPlayback, which acts on musicPlayer, for any
	 * listener with a player, and stops speech otherwise.
	 */
	private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		MediaPlayer player;
		
		AudioFocusListener(MediaPlayer player) {
			this.player = player;
		}
		
		AudioFocusListener() {
			this.player = null;
		}
		
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			    case AudioManager.AUDIOFOCUS_GAIN:
					if (player != null && player == musicPlayer) {
						player.setVolume(1.0f, 1.0f);
						player.start();
					}
			    	break;
			    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					if (player != null && player == musicPlayer) {
						player.setVolume(0.2f, 0.2f);
					}
					break;
			    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					if (player != null) {
						if (player == musicPlayer) {
							player.pause();
							NativePlayAudioComplete(MultimediaToolsImpl.this.nativePtr,
									musicPlayer.getCurrentPosition() / 1000);
							if (audioFileToDelete != null) {
								audioFileToDelete.delete();
								audioFileToDelete = null;
							}
						} else {
							player.stop();
						}
					} else {
						stopTextPlayback();
					}
			        break;
			    case AudioManager.AUDIOFOCUS_LOSS:
					if (player != null) {
						stopAudioPlayback();
					} else {
						stopTextPlayback();
					}
					break;
			}
		}
	}

	/**
	 * The binder must come from AudioForegroundService, because of the cast to its
	 * ForegroundBinder.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			AudioForegroundService.ForegroundBinder binder = (AudioForegroundService.ForegroundBinder) service;
			foregroundService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			foregroundService = null;
		}
	};
	/**
	 * Null until the service connects, and cleared on disconnect or when recording stops.
	 */
	private AudioForegroundService foregroundService;

	/**
	 * The offset is the playback position in whole seconds.
	 */
	static native void NativePlayAudioComplete(long nativePtr, int offsetSeconds);
	static native void NativeTtsInitialized(long nativePtr);
	static native void NativeOnPlayTextComplete(long nativePtr);
	static native OutputStream NativeOpenAudioRecordStream(long nativePtr);
	static native void NativeOnStopAudioRecording(long nativePtr);
	static native void NativeWriteAudioBuffer(long nativePtr, byte[] bytes, int length);
}
