/*
 * Tests MultimediaToolsImpl through the entry points native calls, using Robolectric shadows for
 * the media recorder, player, AudioRecord, vibrator and text-to-speech. NativeCore records the
 * native callbacks and answers the calls the code makes into native. Each test gets fresh tools
 * built with 77 and its own temporary directory. Media are registered with ShadowMediaPlayer by
 * URI, so the player prepares them without real data. Private state such as mediaRecorder,
 * musicPlayer, alertPlayer and tts is read reflectively through field(). The AudioRecord source
 * that some tests set is cleared after each test.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.VibrationAttributes;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Issue 9: MultimediaToolsImpl as native drives it — recording, playback, alerts, text to speech, teardown. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaTest extends AppRun {

    private MultimediaToolsImpl tools;
    private File dir;

    @Before
    public void setUpTools() throws Exception {
        startApp(null);
        tools = new MultimediaToolsImpl(77);
        dir = Files.createTempDirectory("media").toFile();
    }

    @After
    public void releaseSources() {
        // The failing microphone source set by the PCM tests is static and must not reach later
        // tests.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Reads a private field by name; the result is cast to whatever type the caller assigns it to.
     */
    private static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /**
     * Registers a duration in ms for a file URI in the temp directory; the file itself never
     * exists, the player only needs the shadow's info.
     */
    private String media(String name, int ms) {
        String uri = "file://" + new File(dir, name).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return uri;
    }

    /**
     * The second argument of the latest playback-complete call is the position in whole seconds
     * that the tests compare.
     */
    private int completedAt() {
        return (int) NativeCore.last("MultimediaToolsImpl.NativePlayAudioComplete").arg(1);
    }

    @Test
    public void mediaRecorderRecordsPausesWithNotificationAndStops() {
        // Format 0 records through MediaRecorder at 22050 Hz on one channel; 0 is the success
        // result.
        assertEquals(0, tools.startAudioRecording(dir + "/b.m4a", 0, false, 22050, 64000, true, false));
        ShadowMediaRecorder recorder = Shadow.extract((MediaRecorder) field(tools, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(1, recorder.getAudioChannels());
        assertEquals(22050, recorder.getAudioSamplingRate());
        assertEquals(dir + "/b.m4a", recorder.getOutputPath());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing during a recording posts a notification under a fixed id, and resuming cancels
        // it.
        tools.onPause();
        assertEquals("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED",
                shadowOf(nm).getNotification(0x70000000).extras.getString("android.text"));
        tools.onResume();
        assertNull(shadowOf(nm).getNotification(0x70000000));

        tools.stopAudioRecording(true);
        // The stop callback is posted, so idling lets it reach native exactly once; the recorder
        // is then released and nulled.
        idle();
        assertEquals(1, NativeCore.calls("MultimediaToolsImpl.NativeOnStopAudioRecording").size());
        assertNull(field(tools, "mediaRecorder"));

        // In a call the microphone is refused.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals(6, tools.startAudioRecording(dir + "/c.m4a", 0, false, 22050, 64000, false, false));
        assertNull(field(tools, "mediaRecorder"));
    }

    @Test(timeout = 20000)
    public void pcmRecordingWritesAWavWhoseSizesArePatched() throws Exception {
        // The native file the stream writes to.
        RandomAccessFile file = new RandomAccessFile(new File(dir, "r.wav"), "rw");
        // Native stream calls are answered against the RandomAccessFile, so the WAV bytes land in
        // r.wav under stream handle 9.
        NativeCore.answer("MultimediaToolsImpl.NativeOpenAudioRecordStream", a -> new NativeFileOutputStream(9));
        NativeCore.answer("NativeFileOutputStream.NativeWrite", a -> {
            try {
                file.write((byte[]) a[1], (int) a[2], (int) a[3]);
                return null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        NativeCore.answer("NativeFileOutputStream.NativeSeek", a -> {
            try {
                file.seek((long) a[1]);
                return null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        NativeCore.answer("NativeFileOutputStream.NativeGetFileSize", a -> {
            try {
                // The reported size is the real length plus 1000, so the patched header must come
                // from this value: 44 + 1000 = 1044.
                return file.length() + 1000;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The microphone fails at its first read: the recording ends with the header alone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                return -1;
            }
        });
        // Format 1 is the PCM path, writing to the native stream, so no path is given.
        assertEquals(0, tools.startAudioRecording(null, 1, false, 22050, 0, false, false));
        // The recorder thread ends by itself after the failed read; the wait is bounded by the
        // test's 20 s timeout.
        waitFor(() -> NativeCore.last("MultimediaToolsImpl.NativeOnStopAudioRecording") != null);
        tools.stopAudioRecording(false);
        assertEquals(9L, NativeCore.last("NativeFileOutputStream.NativeWrite").arg(0));

        byte[] header = new byte[44];
        file.seek(0);
        file.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4));
        assertEquals("WAVEfmt ", new String(header, 8, 8));
        // Offsets 22, 24 and 28 hold channels, sample rate and byte rate: 1 channel at 22050 Hz in
        // 16-bit samples gives 44100 bytes a second.
        assertEquals(1, b.getShort(22));
        assertEquals(22050, b.getInt(24));
        assertEquals(44100, b.getInt(28));
        // The native file says 1044 bytes: RIFF size 1036, data size 1000.
        assertEquals(1036, b.getInt(4));
        assertEquals(1000, b.getInt(40));
    }

    @Test(timeout = 20000)
    public void floatRecordingIsMarkedFloatInItsWavHeader() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                return -1;
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The test never calls start, yet it waits for the stop callback, so constructing the
        // thread is enough to run it.
        new AudioRecorderThread(tools, out, 22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, 1024);
        waitFor(() -> NativeCore.last("MultimediaToolsImpl.NativeOnStopAudioRecording") != null);
        ByteBuffer b = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Format tag 3: IEEE float, 32 bits a sample.
        assertEquals(3, b.getShort(20));
        assertEquals(32, b.getShort(34));
    }

    @Test
    public void foregroundServiceKeepsTheRecordingInTheBackground() {
        AudioForegroundService service = Robolectric.buildService(AudioForegroundService.class).create().get();
        // Every later bind to AudioForegroundService connects to this binder, so the recording's
        // bind succeeds.
        shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, AudioForegroundService.class),
                service.onBind(null));
        assertEquals(0, tools.startAudioRecording(dir + "/f.m4a", 0, true, 44100, 128000, true, true));
        idle();
        tools.onPause();
        ShadowService shadow = Shadow.extract(service);
        // With the service bound, pausing puts it into the foreground under the same notification
        // id as the pause notification in the first test.
        assertEquals(0x70000000, shadow.getLastForegroundNotificationId());
        tools.onResume();
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void playbackReportsWhereItStoppedOrCompleted() {
        String a = media("a.mp3", 12750);
        String b = media("b.mp3", 3000);
        // 12750 ms is reported as 12 whole seconds.
        assertEquals(12, tools.getAudioDuration(a));
        assertTrue(tools.playAudio(b, 2, false));
        idle();
        MediaPlayer player = field(tools, "musicPlayer");
        assertTrue(player.isPlaying());
        // Playback starting at 2 s puts the player at 2000 ms.
        assertEquals(2000, player.getCurrentPosition());
        tools.stopAudioPlayback();
        assertEquals(2, completedAt());

        assertTrue(tools.playAudio(a, 0, false));
        // The player captured above is used again for the second file, so its completion listener
        // stands for that playback.
        shadowOf(player).invokeCompletionListener();
        assertEquals(0, completedAt());

        // An unknown source plays nothing and reports nothing.
        int reports = NativeCore.calls("MultimediaToolsImpl.NativePlayAudioComplete").size();
        // An unregistered URI fails to play and adds no completion report.
        assertFalse(tools.playAudio("file:///nope.mp3", 0, false));
        assertEquals(reports, NativeCore.calls("MultimediaToolsImpl.NativePlayAudioComplete").size());
    }

    @Test
    public void tempFileStaysForPlaybackAfterItsDurationWasAsked() throws Exception {
        // The temp path is created as a file as soon as it is requested.
        String temp = tools.requestTempFilePath();
        assertTrue(new File(temp).exists());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(temp)), new ShadowMediaPlayer.MediaInfo(4000, 0));
        assertEquals(4, tools.getAudioDuration());
        // The overloads without a path use the temp file; this one starts it 1 s in.
        assertTrue(tools.playAudio(1, false));
        assertTrue(((MediaPlayer) field(tools, "musicPlayer")).isPlaying());
        // Played out, the temp file goes.
        tools.stopAudioPlayback();
        assertFalse(new File(temp).exists());
    }

    @Test
    public void platformSoundIsNotTakenForAUri() {
        // A URI that happens to carry the sound's name is not what a platform sound means.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("chime")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The true flag makes "chime" name a platform sound, so the URI registered under that name
        // is not played and playback is not kept.
        assertFalse(tools.playAudio("chime", 0, true));
        assertFalse(((MediaPlayer) field(tools, "musicPlayer")).isPlaying());
        assertFalse((boolean) field(tools, "keepAudioPlayback"));
    }

    @Test
    public void alertsVibrateWithTheirPatternAndPlayTheirSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(800, 0));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 200, 100, 200};
        // The empty alert vibrates once with the pattern (repeat -1), as a notification, and plays
        // no sound.
        assertTrue(tools.playSoundAlert("emptySoundAlert", pattern, false));
        assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        assertEquals(VibrationAttributes.USAGE_NOTIFICATION,
                ((VibrationAttributes) shadowOf(vibrator).getVibrationAttributesFromLastVibration()).getUsage());
        assertFalse(((MediaPlayer) field(tools, "alertPlayer")).isPlaying());

        // The default alert plays the default notification sound registered above with 800 ms.
        assertTrue(tools.playSoundAlert("defaultSoundAlert", new long[] {0, 50}, false));
        assertTrue(((MediaPlayer) field(tools, "alertPlayer")).isPlaying());
        assertArrayEquals(new long[] {0, 50}, shadowOf(vibrator).getPattern());

        tools.playVibro();
        // playVibro vibrates for a single 400 ms.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());

        // A missing asset: no sound and no vibration.
        assertFalse(tools.playSoundAlert("no_such_sound", new long[] {0, 999}, false));
        // The vibrator still shows 400 ms, so the missing asset started no new vibration.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void textIsSpokenSentenceBySentence() {
        tools.initTts();
        TextToSpeech tts = field(tools, "tts");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A successful engine init is reported to native with the tools' 77.
        assertEquals(77L, NativeCore.last("MultimediaToolsImpl.NativeTtsInitialized").arg(0));
        // Robolectric gives the instrumented listener class an extra no-argument constructor, which
        // initTts's getDeclaredConstructors()[0] may pick; set the listener as on a device.
        if (shadowOf(tts).getUtteranceProgressListener() == null)
            tts.setOnUtteranceProgressListener(tools.new TTSUtteranceProgressListener());
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Language tags are accepted with '-' or '_'; German fails only because just US English
        // was made available.
        assertTrue(tools.isTextPlaybackSupported("en-US"));
        assertFalse(tools.isTextPlaybackSupported("de_DE"));

        assertTrue(tools.playText("Hello there. Second sentence.", "en_US", 1.0, 1.0, false));
        // Text is spoken one sentence at a time, and the first sentence keeps its trailing space.
        assertEquals(Collections.singletonList("Hello there. "), shadowOf(tts).getSpokenTextList());
        UtteranceProgressListener listener = shadowOf(tts).getUtteranceProgressListener();
        // Utterance ids count from "0"; finishing one speaks the next, and only the last one's
        // completion reaches native.
        listener.onDone("0");
        assertEquals("Second sentence.", shadowOf(tts).getLastSpokenText());
        assertNull(NativeCore.last("MultimediaToolsImpl.NativeOnPlayTextComplete"));
        listener.onDone("1");
        assertEquals(77L, NativeCore.last("MultimediaToolsImpl.NativeOnPlayTextComplete").arg(0));

        // One 700-letter word: cut hard at 300.
        char[] word = new char[700];
        Arrays.fill(word, 'a');
        assertTrue(tools.playText(new String(word), "en_US", 1.0, 1.0, false));
        listener.onDone("0");
        listener.onDone("1");
        // Entries 2 to 4 follow the two sentences above: 700 letters without a break are cut into
        // 300, 300 and 100.
        assertEquals(Arrays.asList(300, 300, 100), Arrays.asList(shadowOf(tts).getSpokenTextList().subList(2, 5).stream()
                .map(String::length).toArray()));

        // Nothing to say is done at once; an unknown language says nothing.
        int done = NativeCore.calls("MultimediaToolsImpl.NativeOnPlayTextComplete").size();
        // Empty text returns true and reports completion at once.
        assertTrue(tools.playText("", "en_US", 1.0, 1.0, false));
        assertEquals(done + 1, NativeCore.calls("MultimediaToolsImpl.NativeOnPlayTextComplete").size());
        assertFalse(tools.playText("Hallo.", "de_DE", 1.0, 1.0, false));
        // The list still holds the five earlier pieces, so nothing was spoken for German.
        assertEquals(5, shadowOf(tts).getSpokenTextList().size());
    }

    @Test
    public void refusedFocusPlaysNothingAndSaysSo() {
        String a = media("a.mp3", 1000);
        tools.initTts();
        shadowOf((TextToSpeech) field(tools, "tts")).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // With audio focus refused, both text and audio return false and nothing plays.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(tools.playText("Hello.", "en_US", 1.0, 1.0, false));
        assertFalse(tools.playAudio(a, 0, false));
        assertFalse(((MediaPlayer) field(tools, "musicPlayer")).isPlaying());
    }

    @Test
    public void backgroundAndTeardownStopWhatIsNotKept() {
        String a = media("a.mp3", 12750);
        tools.initTts();
        TextToSpeech tts = field(tools, "tts");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The third argument true keeps playback going past onStop, so no completion is reported.
        assertTrue(tools.playAudio(a, 3, true, false));
        tools.onStop();
        assertNull(NativeCore.last("MultimediaToolsImpl.NativePlayAudioComplete"));
        assertTrue(tools.playAudio(a, 3, false, false));
        idle();
        // Without the keep flag, onStop stops playback and reports its 3 s start position.
        tools.onStop();
        assertEquals(3, completedAt());

        // freeResources shuts speech down and removes the tools from the lifecycle listeners, but
        // the music player object stays.
        tools.freeResources();
        assertTrue(shadowOf(tts).isShutdown());
        assertFalse(app.lifecycleListeners.contains(tools));
        assertNotNull(field(tools, "musicPlayer"));
    }
}
