/*
 * Runs a full-screen capture session for a photo, audio or video, shows a preview or player for
 * the result, and reports the outcome to native code. show() packs mode-specific settings into
 * intent extras; onCreate reads them, builds a FrameLayout root in code, and sets up either the
 * audio screen or a reflectively chosen CaptureController. Each stage swaps its views in and out
 * of rootLayout, and restoreMode steps from a preview back to capture. Every exit sets the result
 * fields before finish(), and onDestroy passes them to NativeOnResult once. In camera modes the
 * window stays portrait while a sensor listener turns the controls.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class CaptureActivity extends Activity implements View.OnClickListener {

    static {
        // Lets AppCompatResources.getDrawable, used for the button icons below, inflate vector
        // drawables from resources on platforms without native vector support.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * TextureView that fits itself to the video's aspect ratio inside the space the parent offers,
     * using the smaller of the two scale factors so the whole frame stays visible. Until
     * setVideoSize gives a positive width and height it measures 0x0 and takes no space;
     * setVideoSize requests a new layout so the new ratio is applied.
     */
    static class AspectTextureView extends TextureView {

        private int videoWidth, videoHeight;

        public AspectTextureView(Context context) {
            super(context);
        }

        public void setVideoSize(int width, int height) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (videoWidth > 0 && videoHeight > 0) {
                int w = MeasureSpec.getSize(widthMeasureSpec);
                int h = MeasureSpec.getSize(heightMeasureSpec);
                float f1 = (float) w / videoWidth;
                float f2 = (float) h / videoHeight;
                // Example: a 1080x1920 slot and a 1920x1080 video give f1 = 0.5625 and f2 = 1.78,
                // so f = 0.5625 and the view measures 1080x607, letterboxed top and bottom.
                float f = Math.min(f1, f2);
                setMeasuredDimension((int) (videoWidth * f), (int) (videoHeight * f));
            } else {
                setMeasuredDimension(0, 0);
            }
        }
    }

    /**
     * FrameLayout turned by the sum of two angles: a fixed photo rotation and the device angle
     * passed through setRotation. Both setters only store their value and request layout;
     * onMeasure swaps the width and height specs when the sum is 90 or 270 so children are laid
     * out for the turned frame, and onLayout applies the sum about the centre.
     */
    static class RotatableLayout extends FrameLayout {

        float viewRotation, photoRotation;

        public RotatableLayout(@NonNull Context context) {
            super(context);
        }

        public void setPhotoRotation(float rotation) {
            photoRotation = rotation;
            requestLayout();
        }

        @Override
        public void setRotation(float rotation) {
            viewRotation = rotation;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example: photoRotation 90 and viewRotation 180 give 270, so the specs are swapped
            // and a 1080x1920 slot is measured as 1920x1080 before the turn in onLayout lays it
            // back over the slot.
            float resultRotation = (photoRotation + viewRotation) % 360;
            if (resultRotation == 90 || resultRotation == 270)
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Turning about the centre keeps the box centred on its slot, so with swapped
            // dimensions its edges line up with the parent after a quarter turn.
            super.setPivotX(getWidth() >> 1);
            super.setPivotY(getHeight() >> 1);
            super.setRotation((photoRotation + viewRotation) % 360);
        }
    }

    /**
     * Cache subdirectories: onCreate prepares multimediaDir, and video files are created under
     * videoDir through Utils.getCacheFilePath. The derived paths are fixed when the class
     * initialises.
     */
    private static String multimediaDir = "multimedia";
    private final static String audioDir = multimediaDir + "/audio";
    private final static String videoDir = multimediaDir + "/video";
    static String photoDir = multimediaDir + "/photo";

    /**
     * Native-side handle from show(). Zero means no result is reported: onDestroy calls
     * NativeOnResult only while it is non-zero and then zeroes it, so each instance reports at
     * most once.
     */
    private long nativeHandle;
    /**
     * Reported in onDestroy: 0 from finishWithJpeg, finishWithAudio and finishWithVideo, 1 from
     * onBackPressed, 2 from finishWithCameraError, 3 from finishWithSaveError, 4 from
     * finishWithFailure, and any code given to finishWithCode, such as 5 when the multimedia tools
     * are unavailable.
     */
    private int resultCode = 0;
    /**
     * Set only by finishWithCameraError and finishWithSaveError, to their message; other exits
     * leave it null.
     */
    private String resultPath;
    /**
     * Package-visible because PreviewSurfaceListener reads it to play back the recording. Every
     * error and cancel path sets it to null, so a non-null value in onDestroy is the file reported
     * as captured.
     */
    String outputPath;
    private String resultMimeType;

    /**
     * 0 for photo, 1 for audio, 2 for video, read from the intent. restoreMode, onResume and
     * onPause route any value other than 1 through their camera branches.
     */
    private int mode;

    private int width;
    private int height;
    private boolean monochrome;
    private int flashMode;
    private boolean photoStamp;
    private boolean autoRotate;

    /**
     * Camera implementation created reflectively in onCreate for modes other than 1; null in audio
     * mode or if creation failed.
     */
    private CaptureController controller;
    /**
     * True while the live camera preview takes input. It is cleared when a photo arrives or video
     * recording stops, and restoreMode sets it again; onClick uses it to tell the capture screen
     * from the preview or player screen.
     */
    private boolean ready;

    private int quality;

    private MediaRecorder recorder;
    /**
     * recorderPrepared and recording track the video MediaRecorder; audio mode also sets both
     * while its recording runs through MultimediaToolsImpl, and recorder itself stays null there.
     */
    private boolean recorderPrepared;
    private boolean recording;

    private String audioOutputPath;
    private int audioFormat;
    private boolean audioStereo;
    private int audioSampleRate;
    private int audioBitRate;
    /**
     * startRecording begins audio recording as soon as the screen is built; disableListening makes
     * a finished recording return at once instead of opening the player; backRecording is passed
     * to startAudioRecording and also keeps the chronometer running across onPause and the
     * screen-on flag off.
     */
    private boolean startRecording;
    private boolean disableListening;
    private boolean backRecording;
    private Timer blinkTimer;
    /**
     * SystemClock.elapsedRealtime at the moment onPause stopped the audio chronometer, zero
     * otherwise; onResume uses it to push the base forward by the paused time.
     */
    private long pauseElapsed;

    /**
     * Non-null while the captured photo is being processed; pressing OK during that time waits
     * behind a progress bar instead of finishing.
     */
    private SaveTask saveTask;

    private ImageView modeIcon;
    private ImageButton closeButton;
    private ImageButton captureButton;
    private ImageButton switchButton;
    private ImageButton flashButton;
    private Chronometer timer;

    private FrameLayout rootLayout;

    /**
     * Starts at -1 so the first orientation read in multi-window mode is applied unless it is also
     * -1.
     */
    private int lastWindowOrientation = -1;

    /**
     * Quarter-turn angles in degrees shared by all instances. currentAngle follows the sensor at
     * once and places newly added controls; previousAngle is the angle the controls were last
     * animated to.
     */
    private static int previousAngle = 0;
    private static int currentAngle = 0;

    /**
     * naturalPortrait comes from Utils.isPortraitMode in onCreate and decides whether control
     * angles get the extra 90-degree offset; deviceRotation is captured by show() and turned into
     * the starting angle in onCreate.
     */
    private static boolean naturalPortrait = true;
    private static int deviceRotation = 0;

    /**
     * Created only for camera modes; enabled in onStart and disabled in onStop so sensor updates
     * arrive only while the activity is started.
     */
    private OrientationEventListener orientationListener;

    private RotatableLayout previewContainer;
    private RotatableLayout previewOverlay;
    private PhotoPreviewView photoView;
    private ImageButton okButton;
    private TextView elapsedText;
    /**
     * durationText, seekBar and player are package-visible because PreviewSurfaceListener and
     * PreparedListener set them up for video playback.
     */
    TextView durationText;
    SeekBar seekBar;
    MediaPlayer player;
    private boolean playing;
    private Handler progressHandler;
    /**
     * Playback position in milliseconds, advanced by wall-clock time since lastTickTime rather
     * than read from the player, and clamped to the duration on each update.
     */
    private long playPosition;
    private long lastTickTime;
    private ImageButton playButton;

    /**
     * Reused by formatTime, which sets both to UTC so millisecond durations format as clock fields
     * without a local offset.
     */
    private Calendar calendar = Calendar.getInstance();
    private TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * Non-null only while OK has been pressed and the save is still running; restoreMode checks it
     * so back does not return to the camera during that wait.
     */
    private ProgressBar progressBar;

    /**
     * Results go back through NativeOnResult from onDestroy. NativeGetMultimediaToolsImpl may
     * return null, which the audio paths treat as failure or skip.
     */
    static native void NativeOnResult(long nativeHandle, String outputPath, String mimeType, int resultCode, String resultPath);

    static native String NativeGetPhotoStampString(long nativeHandle);

    static native MultimediaToolsImpl NativeGetMultimediaToolsImpl(long nativeHandle);

    private static Class<?> cameraImplClass;

    /**
     * Picks the camera implementation by class name once and caches it. On API 22 and up,
     * CameraNewImpl is used if its static isCamera2ApiSupported returns true; otherwise
     * CameraOldImpl is used, also when the camera2 check fails.
     */
    private static Class<?> resolveCameraImpl() {
        if (cameraImplClass == null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Class<?> cls = Class.forName("com.e1c.mobile.CameraNewImpl");
                    Method m = cls.getDeclaredMethod("isCamera2ApiSupported");
                    if ((Boolean) m.invoke(cls))
                        cameraImplClass = cls;
                }
                if (cameraImplClass == null)
                    cameraImplClass = Class.forName("com.e1c.mobile.CameraOldImpl");
            } catch (Exception e) {
                e.printStackTrace();
                cameraImplClass = CameraOldImpl.class;
            }
        }
        return cameraImplClass;
    }

    /**
     * Builds the resolved implementation through its no-argument constructor. Any reflection
     * failure is printed and gives null, which onCreate checks before initialize and
     * hasFlashSupport reads as no flash.
     */
    static CaptureController createCameraImpl() {
        try {
            Class<?> cls = resolveCameraImpl();
            Constructor<?> c = cls.getDeclaredConstructor();
            return (CaptureController) c.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Window features must be requested before content is set, which is why onCreate calls this
     * ahead of setContentView.
     */
    private void requestFullscreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Keep
    public static boolean isCameraSupported() {
        DeviceToolsManager.turnOffFlashlight();
        try {
            return Camera.getNumberOfCameras() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each check builds on the previous one: this calls isCameraSupported, and
     * getSupportedCameraResolutions calls this, so the flashlight is switched off once per level
     * and the chain stops at the first failure. The per-device test is a static method on the
     * chosen implementation; any reflection error gives false.
     */
    @Keep
    public static boolean isSpecificDeviceCameraSupported(int deviceId) {
        if (isCameraSupported()) {
            DeviceToolsManager.turnOffFlashlight();
            try {
                Class<?> cls = resolveCameraImpl();
                Method m = cls.getDeclaredMethod("isSpecificDeviceCameraSupported", Integer.TYPE);
                return (Boolean) m.invoke(cls, deviceId);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Keep
    public static int[] getSupportedCameraResolutions(int deviceId) {
        // Returns null, not an empty array, when the device is unsupported or the reflective call
        // fails; otherwise the implementation's array is passed through.
        if (isSpecificDeviceCameraSupported(deviceId)) {
            DeviceToolsManager.turnOffFlashlight();
            try {
                Class<?> cls = resolveCameraImpl();
                Method m = cls.getDeclaredMethod("getSupportedCameraResolutions", Integer.TYPE);
                return (int[]) m.invoke(cls, deviceId);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Decides whether addButtons shows the camera switch button; if the static hasSeveralCameras
     * call fails, a single camera is assumed.
     */
    private static boolean hasMultipleCameras() {
        try {
            Class<?> cls = resolveCameraImpl();
            Method m = cls.getDeclaredMethod("hasSeveralCameras");
            return (Boolean) m.invoke(cls);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Needs both the system flash feature and a controller; with a null controller it answers
     * false without asking.
     */
    private boolean hasFlashSupport() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) &&
                controller != null) {
            return controller.isFlashAvailable();
        }
        return false;
    }

    /**
     * Static launch entry. It records the display rotation, then starts this activity from
     * App.sActivity with mode-specific extras whose keys must match readIntentExtras. Modes 0 and
     * 2 stay out of the recents list; mode 1 uses FLAG_ACTIVITY_SINGLE_TOP so a launch while it is
     * on top reuses that instance. Any other mode gets only the handle and mode extras and no
     * flags.
     */
    @Keep
    public static void show(long nativeHandle,
                            int mode,
                            int cameraType,
                            int width,
                            int height,
                            int quality,
                            boolean monochrome,
                            int flashMode,
                            boolean photoStamp,
                            String outputPath,
                            int audioFormat,
                            boolean audioStereo,
                            int audioSampleRate,
                            int audioBitRate,
                            boolean startRecording,
                            boolean disableListening,
                            boolean autoRotate,
                            boolean backRecording) {
        DeviceToolsManager.turnOffFlashlight();
        // Kept in a static field because the activity instance does not exist yet; onCreate reads
        // it back.
        deviceRotation = Utils.getDisplayRotation();

        Activity activity = App.sActivity;
        Intent intent = new Intent(activity, CaptureActivity.class);

        Bundle extras = new Bundle();
        extras.putLong("native", nativeHandle);
        extras.putInt("mode", mode);
        switch (mode) {
            case 0:
                extras.putInt("camera_type", cameraType);
                extras.putInt("width", width);
                extras.putInt("height", height);
                extras.putInt("quality", quality);
                extras.putBoolean("monochrome", monochrome);
                extras.putInt("flashlight", flashMode);
                extras.putBoolean("photostamp", photoStamp);
                extras.putBoolean("autorotate", autoRotate);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                break;
            case 1:
                extras.putString("audio_output_filepath", outputPath);
                extras.putInt("audio_format", audioFormat);
                extras.putBoolean("audio_stereo", audioStereo);
                extras.putInt("audio_sample_rate", audioSampleRate);
                extras.putInt("audio_encoding_bit_rate", audioBitRate);
                extras.putBoolean("startrecording", startRecording);
                extras.putBoolean("disablelistening", disableListening);
                extras.putBoolean("back_recording", backRecording);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case 2:
                extras.putInt("camera_type", cameraType);
                extras.putInt("quality", quality);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                break;
        }
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

    /**
     * Returns from a preview or player to live capture and reports whether it did; false means the
     * activity was already capturing, so onBackPressed goes on to finish. The camera branch for
     * mode 0 refuses while the progress bar waits for the save. In audio mode a null captureButton
     * marks the player screen, since stopRecordingAudio removed the controls.
     */
    private boolean restoreMode() {

        switch (mode) {
            default:
                if (!ready && progressBar == null) {
                    removePhotoPreview();
                    controller.onResume();
                    ready = true;
                    return true;
                }
                break;
            case 1:
                if (captureButton == null) {
                    releaseAudioPlayer();
                    addCloseButton(rootLayout, false);
                    addCaptureButton();
                    // Resets the chronometer to zero and shows it again; stopRecordingAudio had
                    // hidden it.
                    timer.setBase(SystemClock.elapsedRealtime());
                    timer.setVisibility(View.VISIBLE);
                    modeIcon.setImageResource(R.drawable.microphone_off);
                    return true;
                }
                break;
            case 2:
                if (!ready) {
                    releaseVideoPlayer();
                    addTimer();
                    controller.onResume();
                    ready = true;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Fills the fields for the launched mode and returns camera_type as the device id for modes 0
     * and 2, or -1 for audio mode. Without extras nothing is read, so mode and nativeHandle stay 0
     * and no result will be reported.
     */
    private int readIntentExtras() {
        int cameraType = -1;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            nativeHandle = extras.getLong("native");
            mode = extras.getInt("mode");
            switch (mode) {
                case 0:
                    cameraType = extras.getInt("camera_type");
                    width = extras.getInt("width");
                    height = extras.getInt("height");
                    quality = extras.getInt("quality");
                    monochrome = extras.getBoolean("monochrome");
                    flashMode = extras.getInt("flashlight");
                    photoStamp = extras.getBoolean("photostamp");
                    autoRotate = extras.getBoolean("autorotate");
                    break;
                case 1:
                    audioOutputPath = extras.getString("audio_output_filepath");
                    audioFormat = extras.getInt("audio_format");
                    audioStereo = extras.getBoolean("audio_stereo");
                    audioSampleRate = extras.getInt("audio_sample_rate");
                    audioBitRate = extras.getInt("audio_encoding_bit_rate");
                    startRecording = extras.getBoolean("startrecording");
                    disableListening = extras.getBoolean("disablelistening");
                    backRecording = extras.getBoolean("back_recording");
                    break;
                case 2:
                    cameraType = extras.getInt("camera_type");
                    quality = extras.getInt("quality");
                    break;
            }
        }
        return cameraType;
    }

    /**
     * Builds the capture controls in rootLayout; the flash button appears only in mode 0 and the
     * recording clock only in mode 2. Each add method does nothing if its control already exists.
     */
    private void addButtons() {
        Utils.logDebug(this + ".addButtons()");
        addCloseButton(rootLayout, true);
        addCaptureButton();
        if (hasMultipleCameras()) {
            addSwitchButton();
        }
        if (mode == 0 && hasFlashSupport()) {
            addFlashButton();
        }
        if (mode == 2) {
            addTimer();
        }
    }

    /**
     * Listeners are cleared before removal so a queued click cannot reach onClick, and fields are
     * nulled because the add methods create a control only when its field is null. The chronometer
     * is removed only in mode 2; in audio mode it sits inside the centred column, not directly in
     * rootLayout.
     */
    private void removeControls() {
        Utils.logDebug(this + ".removeControls()");
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
            rootLayout.removeView(closeButton);
            closeButton = null;
        }
        if (captureButton != null) {
            captureButton.setOnClickListener(null);
            rootLayout.removeView(captureButton);
            captureButton = null;
        }
        if (switchButton != null) {
            switchButton.setOnClickListener(null);
            rootLayout.removeView(switchButton);
            switchButton = null;
        }
        if (flashButton != null) {
            flashButton.setOnClickListener(null);
            rootLayout.removeView(flashButton);
            flashButton = null;
        }
        if (mode == 2 && timer != null) {
            timer.stop();
            rootLayout.removeView(timer);
            timer = null;
        }
    }

    /**
     * 64 dp square with 10 dp margins at bottom centre, moving to top centre only when the angle
     * is 180.
     */
    private FrameLayout.LayoutParams getCaptureButtonLayout(int angle) {
        Utils.logDebug(this + ".getCaptureButtonLayout( " + angle + " )");
        final int size = Utils.dpToPx(this, 64);
        final FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(size, size);
        final int margin = Utils.dpToPx(this, 10);
        frameLp.setMargins(margin, margin, margin, margin);
        frameLp.gravity = angle == 180 ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return frameLp;
    }

    /**
     * Audio mode gets the grey background, and only photo mode gets the capture icon with 3 dp
     * padding; other modes show the record icon. Position and turn come from currentAngle, so a
     * button added later matches controls already rotated.
     */
    private void addCaptureButton() {
        Utils.logDebug(this + ".addCaptureButton() mCaptureButton = " + captureButton);
        if (captureButton == null) {
            captureButton = new ImageButton(this);
            captureButton.setBackground(AppCompatResources.getDrawable(this, mode == 1 ?
                    R.drawable.round_btn_back_grey : R.drawable.round_btn_back));
            captureButton.setImageDrawable(AppCompatResources.getDrawable(this,
                    mode == 0 ? R.drawable.photo_capture : R.drawable.record_start));
            captureButton.setOnClickListener(this);
            if (mode == 0) {
                final int padding = Utils.dpToPx(this, 3);
                captureButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                captureButton.setPadding(padding, padding, padding, padding);
            }
            rootLayout.addView(captureButton, getCaptureButtonLayout(currentAngle));
            captureButton.setRotation(adjustForNaturalOrientation(currentAngle));
        }
    }

    /**
     * At 180 degrees the switch button moves from bottom-right to the diagonally opposite top-left
     * corner.
     */
    private FrameLayout.LayoutParams getSwitchButtonLayout(int angle) {
        final int size = Utils.dpToPx(this, 56);
        final FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(size, size);
        final int margin = Utils.dpToPx(this, 10);
        frameLp.setMargins(margin, margin, margin, margin);
        frameLp.gravity = angle == 180 ? Gravity.TOP | Gravity.LEFT : Gravity.BOTTOM | Gravity.RIGHT;
        return frameLp;
    }

    private void addSwitchButton() {

        if (switchButton == null) {
            switchButton = new ImageButton(this);
            switchButton.setBackgroundResource(R.drawable.round_btn_back);
            switchButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.camera_switch));
            rootLayout.addView(switchButton, getSwitchButtonLayout(currentAngle));
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handled here rather than in onClick, so camera switching does not depend on
                    // mode or the ready flag.
                    controller.switchCamera();
                }
            });
            switchButton.setRotation(adjustForNaturalOrientation(currentAngle));
        }
    }

    /**
     * Bottom-left by default, top-right at 180 and top-left at 270; 90 uses the default.
     */
    @SuppressLint("RtlHardcoded")
    private FrameLayout.LayoutParams getFlashButtonLayout(int angle) {
        final int size = Utils.dpToPx(this, 56);
        final FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(size, size);
        final int margin = Utils.dpToPx(this, 10);
        frameLp.setMargins(margin, margin, margin, margin);
        frameLp.gravity = angle == 180 ? Gravity.TOP | Gravity.RIGHT :
                angle == 270 ? Gravity.TOP | Gravity.LEFT : Gravity.BOTTOM | Gravity.LEFT;
        return frameLp;
    }

    private void addFlashButton() {

        if (flashButton == null) {
            flashButton = new ImageButton(this);
            flashButton.setBackgroundResource(R.drawable.round_btn_back);
            updateFlashIcon();
            flashButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rootLayout.addView(flashButton, getFlashButtonLayout(currentAngle));
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cycles 0 to 1 to 2 and back to 0; updateFlashIcon shows off for 0, on for 1
                    // and auto for 2, and the new value goes straight to the controller.
                    flashMode = (flashMode + 1) % 3;
                    updateFlashIcon();
                    controller.setFlashMode(flashMode);
                }
            });
            flashButton.setRotation(adjustForNaturalOrientation(currentAngle));
        }
    }

    /**
     * Requires flashButton to exist; any mode value other than 0 or 1 shows the auto icon.
     */
    private void updateFlashIcon() {
        int iconResID;
        switch (flashMode) {
            case 0:
                iconResID = R.drawable.camera_flash_off_btn;
                break;
            case 1:
                iconResID = R.drawable.camera_flash_on_btn;
                break;
            default:
                iconResID = R.drawable.camera_flash_auto_btn;
                break;
        }
        flashButton.setImageDrawable(AppCompatResources.getDrawable(this, iconResID));
    }

    /**
     * Takes no angle: in the photo preview the OK button lives in previewOverlay, which is rotated
     * as a whole.
     */
    private FrameLayout.LayoutParams getOkButtonLayout() {
        final int size = Utils.dpToPx(this, 64);
        final FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(size, size);
        final int margin = Utils.dpToPx(this, 10);
        frameLp.setMargins(margin, margin, margin, margin);
        frameLp.gravity = Gravity.BOTTOM | Gravity.END;
        return frameLp;
    }

    /**
     * Unlike the other add methods it has no null check and makes a new button on each call; the
     * remove paths clear okButton together with its parent.
     */
    private void addOkButton(FrameLayout parent) {
        okButton = new ImageButton(this);
        okButton.setBackgroundResource(R.drawable.round_btn_back_green);
        okButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.btn_ok));
        okButton.setOnClickListener(this);
        parent.addView(okButton, getOkButtonLayout());
    }

    /**
     * With rotate set, each quarter turn moves the button one screen corner clockwise: top-left at
     * 0, top-right at 90, bottom-right at 180, bottom-left at 270, and any other angle falls back
     * to top-left. Without rotate it stays top-left.
     */
    @SuppressLint("RtlHardcoded")
    private FrameLayout.LayoutParams getCloseButtonLayout(int angle, boolean rotate) {
        final int size = Utils.dpToPx(this, 48);
        final FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(size, size);
        final int margin = Utils.dpToPx(this, 10);
        frameLp.setMargins(margin, margin, margin, margin);
        if (rotate) {
            switch (angle) {
                default:
                case 0:
                    frameLp.gravity = Gravity.TOP | Gravity.LEFT;
                    break;
                case 90:
                    frameLp.gravity = Gravity.TOP | Gravity.RIGHT;
                    break;
                case 180:
                    frameLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    break;
                case 270:
                    frameLp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    break;
            }
        } else {
            frameLp.gravity = Gravity.TOP | Gravity.LEFT;
        }
        return frameLp;
    }

    private void addCloseButton(FrameLayout parent, boolean rotate) {

        if (closeButton == null) {
            closeButton = new ImageButton(this);
            // Rotating close buttons and every audio-mode close button get round_btn_back;
            // unrotated ones in the photo preview and video player get the grey variant.
            closeButton.setBackgroundResource(rotate || mode == 1 ?
                    R.drawable.round_btn_back : R.drawable.round_btn_back_grey);
            closeButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.btn_close));
            closeButton.setOnClickListener(this);
            parent.addView(closeButton, getCloseButtonLayout(currentAngle, rotate));
            if (rotate) {
                closeButton.setRotation(adjustForNaturalOrientation(currentAngle));
            }
        }
    }

    /**
     * Turns raw sensor degrees into a quarter-turn angle and debounces it: a new angle is applied
     * only after it has held for more than 150 ms, measured when a later sensor event arrives.
     * currentAngle itself updates at once, while previousAngle and the control animation wait for
     * the debounce.
     */
    private void createOrientationListener() {
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
                long lastChange = 0;
                int pendingAngle = previousAngle;

                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation != ORIENTATION_UNKNOWN) {
                        // The 405 offset rounds to the nearest quarter and reverses direction.
                        // Examples: 0 gives 405/90 = 4, so 360, normalised to 0; 90 gives 315, so
                        // 270; 270 gives 135, so 90; 44 still gives 0 but 46 gives 359, so 270.
                        currentAngle = normalizeAngle((405 - orientation) / 90 * 90);
                        if (pendingAngle != currentAngle) {
                            lastChange = System.currentTimeMillis();
                            pendingAngle = currentAngle;
                        }
                    }
                    if (lastChange != 0) {
                        if (System.currentTimeMillis() - lastChange > 150) {
                            lastChange = 0;
                            if (previousAngle != currentAngle) {
                                Utils.logDebug(this + ".onOrientationChanged() mPreviousAngle = " + previousAngle + ", mCurrentAngle = " + currentAngle);
                                animateControlsRotation(previousAngle, currentAngle);
                                previousAngle = currentAngle;
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Only subtracts; inputs here lie from 0 to 450, so 360 becomes 0 and 450 becomes 90, while a
     * negative value would come back unchanged.
     */
    private int normalizeAngle(int angle) {
        while (angle >= 360) angle -= 360;
        return angle;
    }

    /**
     * Landscape-natural devices add a quarter turn, so a control angle of 270 is drawn at 0 and 0
     * at 90.
     */
    private int adjustForNaturalOrientation(int angle) {
        return naturalPortrait ? angle : normalizeAngle(angle + 90);
    }

    /**
     * First moves each control's gravity to the place for the new angle, then animates its turn
     * from the old to the new angle. Rotation is reset to 0 before each animation because the
     * animation's fill-after transform now carries the angle, and a leftover view rotation would
     * add to it. The chronometer and preview layouts turn at once rather than animating.
     */
    private void animateControlsRotation(int angleFrom, int angleTo) {
        Utils.logDebug(this + ".changeControlsOnOrientationChange( " + angleFrom + ", " + angleTo + " )");
        if (captureButton != null) captureButton.setLayoutParams(getCaptureButtonLayout(angleTo));
        if (switchButton != null) switchButton.setLayoutParams(getSwitchButtonLayout(angleTo));
        if (flashButton != null) flashButton.setLayoutParams(getFlashButtonLayout(angleTo));
        if (mode == 2 && timer != null)
            timer.setLayoutParams(getTimerLayout(angleTo));
        // Audio-mode close buttons keep their fixed top-left place; in the photo and video
        // previews the close button turns with the layout that contains it.
        if (mode != 1 && previewContainer == null && closeButton != null)
            closeButton.setLayoutParams(getCloseButtonLayout(angleTo, true));
        int fRot = adjustForNaturalOrientation(angleFrom);
        int tRot = adjustForNaturalOrientation(angleTo);

        if (captureButton != null) {
            captureButton.setRotation(0);
            captureButton.startAnimation(createRotateAnimation(fRot, tRot,
                    captureButton.getWidth() >> 1,
                    captureButton.getHeight() >> 1));
        }

        if (flashButton != null) {
            flashButton.setRotation(0);
            flashButton.startAnimation(createRotateAnimation(fRot, tRot,
                    flashButton.getWidth() >> 1,
                    flashButton.getHeight() >> 1));
        }

        if (switchButton != null) {
            switchButton.setRotation(0);
            switchButton.startAnimation(createRotateAnimation(fRot, tRot,
                    switchButton.getWidth() >> 1,
                    switchButton.getHeight() >> 1));
        }

        if (mode == 2 && timer != null) {
            timer.setPivotX(timer.getWidth() >> 1);
            timer.setPivotY(timer.getHeight() >> 1);
            timer.setRotation(tRot);
        }

        // Through RotatableLayout these calls store the device angle and relayout, adding any
        // photo rotation.
        if (previewContainer != null) {
            previewContainer.setRotation(tRot);
            if (previewOverlay != null) {
                previewOverlay.setRotation(tRot);
            }
        } else if (closeButton != null) {
            closeButton.setRotation(0);
            closeButton.startAnimation(createRotateAnimation(fRot, tRot,
                    closeButton.getWidth() >> 1,
                    closeButton.getHeight() >> 1));
        }
    }

    /**
     * Crossing between 0 and 270 goes the short 90-degree way: 0 to 270 animates from 360 down to
     * 270, and 270 to 0 runs up to 360. Other pairs animate directly, so 90 to 270 sweeps 180
     * degrees. Fill-after holds the final angle once the 300 ms end.
     */
    private Animation createRotateAnimation(int fromDegrees, int toDegrees, float pivotX, float pivotY) {
        if (fromDegrees == 0 && toDegrees == 270)
            fromDegrees = 360;
        else if (fromDegrees == 270 && toDegrees == 0)
            toDegrees = 360;
        RotateAnimation rotateAnim = new RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY);
        rotateAnim.setDuration(300);
        rotateAnim.setFillAfter(true);
        rotateAnim.setFillEnabled(true);
        return rotateAnim;
    }

    /**
     * Shown when OK is pressed while SaveTask still runs; the not-touchable window flag blocks
     * further taps until hideProgressBar clears it.
     */
    private void showProgressBar() {
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        rootLayout.addView(progressBar, lp);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    private void hideProgressBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        rootLayout.removeView(progressBar);
        progressBar = null;
    }

    /**
     * Two full-screen layers: previewContainer holds the photo and adds the photo's own rotation,
     * applied only when a matrix is present, to the device angle, while previewOverlay holds OK
     * and close and turns by the device angle alone, so the buttons are not turned with the photo.
     * The overlay is added last so it sits on top.
     */
    private void showPhotoPreview(Bitmap photo, @NonNull PhotoParams photoParams) {
        previewContainer = new RotatableLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        rootLayout.addView(previewContainer, lp);

        photoView = new PhotoPreviewView(this);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        tlp.gravity = Gravity.CENTER;
        if (photoParams.matrix != null)
            previewContainer.setPhotoRotation(photoParams.rotation);
        previewContainer.addView(photoView, tlp);
        photoView.setPhoto(photo, photoParams.mirrored);
        previewContainer.setRotation(currentAngle);

        previewOverlay = new RotatableLayout(this);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp2.gravity = Gravity.CENTER;
        rootLayout.addView(previewOverlay, lp2);
        addOkButton(previewOverlay);
        addCloseButton(previewOverlay, false);
        previewOverlay.setRotation(currentAngle);
    }

    /**
     * okButton and closeButton are nulled with the overlay they lived in; a stale closeButton
     * would stop addCloseButton from making a new one when capture resumes.
     */
    private void removePhotoPreview() {
        if (previewContainer != null) {
            previewContainer.removeAllViews();
            photoView = null;
            rootLayout.removeView(previewContainer);
            previewContainer = null;
            previewOverlay.removeAllViews();
            okButton = null;
            closeButton = null;
            rootLayout.removeView(previewOverlay);
            previewOverlay = null;
        }
    }

    /**
     * Stops, resets and releases the video recorder in that order, then drops the keep-screen-on
     * flag. If stop throws, as MediaRecorder does when nothing usable was recorded, outputPath is
     * cleared so no file is reported and stopVideoRecording returns to capture. With no recorder
     * it does nothing, so onPause can call it in any camera mode.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            if (recording) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    outputPath = null;
                }
                recording = false;
            }
            if (recorderPrepared) {
                recorder.reset();
                recorderPrepared = false;
            }
            recorder.release();
            recorder = null;

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Builds the audio screen: a centred column with the microphone icon, 256 dp wide, above a 50
     * dp black chronometer, plus unrotated close and capture buttons on a white background.
     */
    private void setupAudioLayout() {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        rootLayout.addView(ll, layoutParams);

        modeIcon = new ImageView(this);
        modeIcon.setAdjustViewBounds(true);
        modeIcon.setImageResource(R.drawable.microphone_off);
        LinearLayout.LayoutParams modeIconLayoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(this, 256), LinearLayout.LayoutParams.WRAP_CONTENT);
        modeIconLayoutParams.gravity = Gravity.CENTER;
        ll.addView(modeIcon, modeIconLayoutParams);

        timer = new Chronometer(this);
        timer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
        timer.setGravity(Gravity.CENTER);
        timer.setTextColor(Color.BLACK);
        timer.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.addView(timer, lp);

        addCloseButton(rootLayout, false);
        addCaptureButton();

        rootLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * Starts recording through the MultimediaToolsImpl the native side provides. A missing tools
     * object finishes with code 5, and a non-zero start result stops the tools and finishes with
     * that code. On success the file path is kept, the capture button becomes a stop button that
     * alternates between two tints every 500 ms, the chronometer restarts from zero, and the
     * screen is kept on unless backRecording is set.
     */
    private void startRecordingAudio() {
        MultimediaToolsImpl tools = NativeGetMultimediaToolsImpl(nativeHandle);
        if (tools != null) {
            final int resultCode = tools.startAudioRecording(audioOutputPath, audioFormat, audioStereo,
                    audioSampleRate, audioBitRate, false, backRecording);
            if (resultCode == 0) {
                outputPath = audioOutputPath;
                recorderPrepared = true;
                recording = true;
                captureButton.setOnClickListener(CaptureActivity.this);
                modeIcon.setImageResource(R.drawable.microphone_on);
                captureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.record_stop));
                final int defaultTint = 0xFFA62720;
                final int flashTint = 0xFFFD3B31;
                captureButton.setColorFilter(defaultTint);

                blinkTimer = new Timer();
                // The TimerTask runs on a background thread, so the tint change is posted to the
                // UI thread. A tint posted just before the stop removed the button is dropped.
                blinkTimer.schedule(new TimerTask() {
                    boolean blink;

                    @Override
                    public void run() {
                        runOnUiThread(() -> {
                            if (captureButton == null)
                                return;
                            blink = !blink;
                            captureButton.setColorFilter(blink ? flashTint : defaultTint);
                            captureButton.postInvalidate();
                        });
                    }
                }, 500, 500);

                timer.setBase(SystemClock.elapsedRealtime());
                timer.start();
                if (!backRecording)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                tools.stopAudioRecording(false);
                finishWithCode(resultCode);
            }
        } else {
            finishWithCode(5);
        }
    }

    /**
     * Tears down the recording UI before stopping the tools: removeControls also nulls
     * captureButton, which restoreMode and the blink task read as the sign that the recording
     * controls are gone. The blink timer is cancelled and purged, and the chronometer stopped and
     * hidden.
     */
    private void stopRecordingAudio() {
        removeControls();

        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer.purge();
            blinkTimer = null;
        }
        timer.stop();
        timer.setVisibility(View.GONE);
        recording = false;
        MultimediaToolsImpl tools = NativeGetMultimediaToolsImpl(nativeHandle);
        if (tools != null) {
            tools.stopAudioRecording(false);
        }
    }

    /**
     * Three outcomes: with disableListening the result is returned at once, with a file the player
     * opens, and without one the recording screen comes back.
     */
    private void completeAudioRecording() {
        if (!backRecording)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        stopRecordingAudio();

        if (disableListening) {
            finishWithAudio();
        } else if (outputPath != null) {
            showAudioPlayer();
        } else {
            restoreMode();
        }
    }

    /**
     * Builds the audio player over the same root: a large centred play button, OK and close,
     * elapsed and total time labels and a seek bar near the bottom. The player is prepared
     * synchronously from outputPath, and an IOException there is only printed. A 50 ms ticker then
     * drives the labels and seek bar until the player is released.
     */
    @SuppressLint({"SetTextI18n", "RtlHardcoded"})
    private void showAudioPlayer() {
        int margin = Utils.dpToPx(this, 10);
        playPosition = 0;
        playButton = new ImageButton(this);
        playButton.setBackgroundResource(R.drawable.round_btn_back);
        playButton.setOnClickListener(this);
        final int size = Utils.dpToPx(this, 96);
        final FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(size, size);
        frameLp.gravity = Gravity.CENTER;
        rootLayout.addView(playButton, frameLp);

        addOkButton(rootLayout);
        addCloseButton(rootLayout, false);

        elapsedText = new TextView(this);
        elapsedText.setTextSize(20);
        elapsedText.setText("00:00");
        elapsedText.setTextColor(Color.BLACK);
        FrameLayout.LayoutParams timeTextLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        timeTextLp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        timeTextLp.rightMargin = timeTextLp.leftMargin = margin * 3;
        timeTextLp.bottomMargin = Utils.dpToPx(this, 100);
        rootLayout.addView(elapsedText, timeTextLp);

        durationText = new TextView(this);
        durationText.setTextSize(20);
        durationText.setTextColor(Color.BLACK);
        FrameLayout.LayoutParams durationTextLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        durationTextLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        durationTextLp.rightMargin = durationTextLp.leftMargin = margin * 3;
        durationTextLp.bottomMargin = Utils.dpToPx(this, 100);
        rootLayout.addView(durationText, durationTextLp);

        seekBar = new SeekBar(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the ticker's own setProgress calls arrive with fromUser
                // false and are ignored. The tick clock restarts from the new position.
                if (fromUser && player != null) {
                    playPosition = progress;
                    lastTickTime = System.currentTimeMillis();
                    elapsedText.setText(formatTime(playPosition));
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        FrameLayout.LayoutParams seekBarLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        seekBarLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        seekBarLp.rightMargin = seekBarLp.leftMargin = margin;
        seekBarLp.bottomMargin = Utils.dpToPx(this, 88);
        rootLayout.addView(seekBar, seekBarLp);

        showAudioPlayIcon();

        player = new MediaPlayer();
        try {
            player.setDataSource(outputPath);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    int duration = player.getDuration();
                    seekBar.setMax(duration);
                    durationText.setText(formatTime(duration));
                    player.seekTo(0);
                }
            });
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        progressHandler = new Handler();
        // While playing, each tick adds the wall-clock time since the previous tick, clamps to the
        // duration and updates the label and seek bar; ticks at 1000 and 1050 ms add 50. When the
        // player has stopped, the position resets to 0 and the play icon returns. lastTickTime
        // advances even when paused so paused time is not counted, and the loop ends once player
        // is null.
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null) {

                    long ct = System.currentTimeMillis();
                    if (playing) {
                        playPosition += (ct - lastTickTime);
                        playPosition = Math.min(playPosition, player.getDuration());
                        elapsedText.setText(formatTime(playPosition));
                        seekBar.setProgress((int) playPosition);
                        if (!player.isPlaying()) {
                            playPosition = 0;
                            showAudioPlayIcon();
                        }
                    }
                    lastTickTime = ct;

                    progressHandler.postDelayed(this, 50);
                }
            }
        }, 50);
    }

    private void startAudioPlayback() {
        if (player != null) {
            player.start();
            showAudioPauseIcon();
        }
    }

    /**
     * Callbacks are removed first so the ticker cannot touch a released player. The player views
     * are keyed on seekBar and the OK and close pair on okButton, so each group is removed only if
     * it was built.
     */
    private void releaseAudioPlayer() {
        playing = false;
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (seekBar != null) {
            rootLayout.removeView(seekBar);
            seekBar = null;
            rootLayout.removeView(elapsedText);
            elapsedText = null;
            rootLayout.removeView(durationText);
            durationText = null;
            rootLayout.removeView(playButton);
            playButton = null;
        }
        if (okButton != null) {
            rootLayout.removeView(okButton);
            okButton = null;
            rootLayout.removeView(closeButton);
            closeButton = null;
        }
    }

    /**
     * Books the time since the last tick before pausing so the shown position matches where
     * playback stopped.
     */
    private void pauseAudioPlayback() {
        if (player != null) {
            long ct = System.currentTimeMillis();
            playPosition += (ct - lastTickTime);
            playPosition = Math.min(playPosition, player.getDuration());
            elapsedText.setText(formatTime(playPosition));
            seekBar.setProgress((int) playPosition);
            lastTickTime = ct;

            player.pause();
            showAudioPlayIcon();
        }
    }

    /**
     * Both icon helpers also set playing, which the ticker and onClick read; the pause variant
     * restarts the tick clock so time before playback is not added.
     */
    private void showAudioPlayIcon() {
        playing = false;
        modeIcon.setImageResource(R.drawable.speaker_off);
        playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_start));
    }

    private void showAudioPauseIcon() {
        lastTickTime = System.currentTimeMillis();
        playing = true;
        modeIcon.setImageResource(R.drawable.speaker_on);
        playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_pause));
    }

    /**
     * Formats a duration, not a time of day: the calendar and the formatter both use UTC so
     * Date(millis) reads as elapsed time. Negative input becomes 0. Examples: 75000 gives 01:15,
     * and 3725000 has HOUR 1 so it gives 01:02:05.
     */
    String formatTime(long millis) {
        if (millis < 0) millis = 0;
        Date date = new Date(millis);
        calendar.setTimeZone(utcZone);
        calendar.setTime(date);
        String pattern = calendar.get(Calendar.HOUR) != 0 ? "HH:mm:ss" : "mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(utcZone);
        return sdf.format(date);
    }

    /**
     * Top centre by default, right edge at 90, left edge at 270 and bottom centre at 180.
     */
    private FrameLayout.LayoutParams getTimerLayout(int angle) {
        final FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLp.gravity = angle == 90 ? Gravity.CENTER_VERTICAL | Gravity.RIGHT :
                angle == 270 ? Gravity.CENTER_VERTICAL | Gravity.LEFT :
                        angle == 180 ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL :
                                Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        return frameLp;
    }

    /**
     * Video mode's 18 dp white recording clock, placed and turned by currentAngle;
     * animateControlsRotation sets its pivot again from its laid-out size.
     */
    private void addTimer() {
        if (timer == null) {
            timer = new Chronometer(this);
            timer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            timer.setTextColor(Color.WHITE);
            rootLayout.addView(timer, getTimerLayout(currentAngle));

            timer.setPivotX(timer.getWidth() >> 1);
            timer.setPivotY(timer.getHeight() >> 1);
            timer.setRotation(adjustForNaturalOrientation(currentAngle));
        }
    }

    /**
     * Creates and prepares the recorder, writing to a new .mp4 path under the video cache
     * directory, and hands it to the controller to start. The capture click listener is detached
     * here and recording stays false; resumeVideoRecording sets recording, starts the recorder and
     * reattaches the listener. Any exception releases the partial recorder and returns false.
     */
    private boolean startVideoRecording() {
        try {
            captureButton.setOnClickListener(null);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            recorder = new MediaRecorder();
            controller.prepareRecorder(recorder);
            outputPath = Utils.getCacheFilePath(videoDir, ".mp4");
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorderPrepared = true;
            controller.startRecorder(recorder);
            return true;
        } catch (Exception err) {
            err.printStackTrace();
            releaseRecorder();
        }
        return false;
    }

    /**
     * Switches from recording to the player: ready is cleared so onClick routes taps to the
     * player, the recorder is released, the camera paused and rootLayout emptied. If
     * releaseRecorder cleared outputPath because stop failed, restoreMode brings capture back
     * instead.
     */
    private void stopVideoRecording() {
        ready = false;
        removeControls();
        releaseRecorder();
        controller.onPause();
        rootLayout.removeAllViews();
        if (outputPath != null) {
            showVideoPlayer();
        } else {
            restoreMode();
        }
    }

    /**
     * Builds the video player inside one rotatable container so controls and video turn together.
     * Unlike audio, no player is created here: PreviewSurfaceListener creates it when the
     * TextureView surface is ready, so until then player is null and the ticker, seek bar and
     * buttons skip it. The TextureView goes in at index 0, beneath the controls.
     */
    @SuppressLint({"RtlHardcoded", "SetTextI18n"})
    private void showVideoPlayer() {
        playPosition = 0;
        previewContainer = new RotatableLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        rootLayout.addView(previewContainer, lp);

        playButton = new ImageButton(this);
        playButton.setBackgroundResource(R.drawable.round_btn_back);
        playButton.setOnClickListener(this);
        final int size = Utils.dpToPx(this, 96);
        final FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(size, size);
        frameLp.gravity = Gravity.CENTER;
        previewContainer.addView(playButton, frameLp);

        addOkButton(previewContainer);
        addCloseButton(previewContainer, false);
        int margin = Utils.dpToPx(this, 10);

        elapsedText = new TextView(this);
        elapsedText.setTextSize(20);
        elapsedText.setText("00:00");
        elapsedText.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams timeTextLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        timeTextLp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        timeTextLp.rightMargin = timeTextLp.leftMargin = margin * 3;
        timeTextLp.bottomMargin = Utils.dpToPx(this, 108);
        previewContainer.addView(elapsedText, timeTextLp);

        durationText = new TextView(this);
        durationText.setTextSize(20);
        durationText.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams durationTextLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        durationTextLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        durationTextLp.rightMargin = durationTextLp.leftMargin = margin * 3;
        durationTextLp.bottomMargin = Utils.dpToPx(this, 108);
        previewContainer.addView(durationText, durationTextLp);

        seekBar = new SeekBar(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    // The tick clock starts from the exact position the label shows.
                    playPosition = progress;
                    lastTickTime = System.currentTimeMillis();
                    elapsedText.setText(formatTime(progress));
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        FrameLayout.LayoutParams seekBarLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        seekBarLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        seekBarLp.rightMargin = seekBarLp.leftMargin = margin;
        seekBarLp.bottomMargin = Utils.dpToPx(this, 96);
        previewContainer.addView(seekBar, seekBarLp);

        showVideoPlayIcon();

        AspectTextureView textureView = new AspectTextureView(this);
        textureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the video while playing switches to the play icon, which cancels the
                // fade so the button shows again.
                if (playing) showVideoPlayIcon();
            }
        });
        textureView.setSurfaceTextureListener(new PreviewSurfaceListener(this, textureView));
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        tlp.gravity = Gravity.CENTER;
        previewContainer.addView(textureView, 0, tlp);

        progressHandler = new Handler();
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null) {

                    long ct = System.currentTimeMillis();
                    if (playing) {
                        playPosition += (ct - lastTickTime);
                        playPosition = Math.min(playPosition, player.getDuration());
                        elapsedText.setText(formatTime(playPosition));
                        seekBar.setProgress((int) playPosition);
                        if (!player.isPlaying()) {
                            playPosition = 0;
                            showVideoPlayIcon();
                        }
                    }
                    lastTickTime = ct;

                    progressHandler.postDelayed(this, 50);
                }
            }
        }, 50);
        previewContainer.setRotation(currentAngle);
    }

    private void startVideoPlayback() {
        if (player != null) {
            player.start();
            showVideoPauseIcon();
        }
    }

    /**
     * Stops before releasing; the views go with previewContainer, so their fields are only nulled.
     */
    private void releaseVideoPlayer() {
        playing = false;
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (previewContainer != null) {
            previewContainer.removeAllViews();
            okButton = null;
            closeButton = null;
            seekBar = null;
            elapsedText = null;
            durationText = null;
            playButton = null;
            rootLayout.removeView(previewContainer);
            previewContainer = null;
        }
    }

    private void pauseVideoPlayback() {
        if (player != null) {
            long ct = System.currentTimeMillis();
            playPosition += (ct - lastTickTime);
            playPosition = Math.min(playPosition, player.getDuration());
            elapsedText.setText(formatTime(playPosition));
            seekBar.setProgress((int) playPosition);
            lastTickTime = ct;

            player.pause();
            showVideoPlayIcon();
        }
    }

    private void showVideoPlayIcon() {
        playing = false;
        // Cancels the fade from showVideoPauseIcon so the button stays visible.
        playButton.setAnimation(null);
        playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_start));
    }

    private void showVideoPauseIcon() {
        lastTickTime = System.currentTimeMillis();
        playing = true;
        playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_pause));
        // Fades the pause button out after 500 ms over 1 s and keeps it hidden, leaving the video
        // clear; a tap on the video or the end of playback brings it back.
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim.setStartOffset(500);
        alphaAnim.setDuration(1000);
        alphaAnim.setFillAfter(true);
        playButton.setAnimation(alphaAnim);
    }

    /**
     * Back first tries to return from a preview to capture; only when already capturing does it
     * cancel with code 1, stopping an audio recording in progress and discarding any output path.
     * The default back handling is not invoked; finish() closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!restoreMode()) {
            if (mode == 1 && recording) {
                stopRecordingAudio();
            }
            outputPath = null;
            resultMimeType = null;
            resultCode = 1;
            removeControls();
            finish();
        }
    }

    /**
     * Each failure exit clears the output path and MIME type so onDestroy reports no file, then
     * sets its own code: 2 with a message here, 4 in finishWithFailure, 3 with a message in
     * finishWithSaveError, or the given code in finishWithCode.
     */
    void finishWithCameraError(String message) {
        outputPath = null;
        resultMimeType = null;
        resultCode = 2;
        resultPath = message;
        finish();
    }

    void finishWithFailure() {
        outputPath = null;
        resultMimeType = null;
        resultCode = 4;
        finish();
    }

    void finishWithSaveError(String message) {
        outputPath = null;
        resultMimeType = null;
        resultCode = 3;
        resultPath = message;
        finish();
    }

    void finishWithCode(int code) {
        outputPath = null;
        resultMimeType = null;
        resultCode = code;
        finish();
    }

    /**
     * The UI work is posted with runOnUiThread, so the caller's thread does not matter. Clearing
     * ready before posting makes any further call ignored until restoreMode. The camera is paused,
     * the capture screen replaced by the preview, and SaveTask processes the photo in the
     * background.
     */
    void onPhotoCaptured(final Bitmap photo, @NonNull final PhotoParams photoParams, final byte[] jpegData) {
        if (ready) {
            ready = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    controller.onPause();
                    removeControls();
                    rootLayout.removeAllViews();
                    showPhotoPreview(photo, photoParams);
                    saveTask = new SaveTask(controller, photo, photoParams, jpegData);
                    saveTask.execute();
                }
            });
        }
    }

    /**
     * Success exits keep outputPath as set earlier by SaveTask or a recording and only set the
     * MIME type and code 0.
     */
    void finishWithJpeg() {
        resultMimeType = "image/jpeg";
        resultCode = 0;
        finish();
    }

    void finishWithAudio() {
        // audioFormat 0 maps to audio/mp4; any other value to audio/wav.
        resultMimeType = audioFormat == 0 ? "audio/mp4" : "audio/wav";
        resultCode = 0;
        finish();
    }

    void finishWithVideo() {
        resultMimeType = "video/mp4";
        resultCode = 0;
        finish();
    }

    String getPhotoStampString() {
        return NativeGetPhotoStampString(nativeHandle);
    }

    /**
     * Describes how the captured image is shown: rotation is applied in the preview only when
     * matrix is non-null, and mirrored is passed to PhotoPreviewView.
     */
    public static class PhotoParams {
        Matrix matrix;
        float rotation;
        boolean mirrored;
    }

    /**
     * Runs controller.processPhoto off the UI thread, then stores the returned path, or null on
     * failure, in the activity on the UI thread. It keeps the controller it was given at capture
     * time.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Void, Void, String> {

        CaptureController controller;
        Bitmap photo;
        PhotoParams photoParams;
        byte[] jpegData;

        SaveTask(CaptureController controller, Bitmap photo, @NonNull PhotoParams photoParams, byte[] jpegData) {
            this.controller = controller;
            this.photo = photo;
            this.photoParams = photoParams;
            this.jpegData = jpegData;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return controller.processPhoto(photo, photoParams, jpegData);
        }

        @Override
        protected void onPostExecute(String outputPath) {
            saveTask = null;
            CaptureActivity.this.outputPath = outputPath;
            // If OK was pressed during the save, the progress bar is up and the activity finishes
            // here, unless the save failed and already finished it with its own code. Otherwise
            // only the path is stored, and a later OK finishes directly because saveTask is now
            // null.
            if (progressBar != null) {
                hideProgressBar();
                removePhotoPreview();
                if (outputPath != null)
                    finishWithJpeg();
            }
        }
    }

    /**
     * Public switch for the capture controls: true builds them through addButtons, false removes
     * them.
     */
    public void setControlsVisible(boolean visible) {
        if (visible) {
            addButtons();
        } else {
            removeControls();
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Probe call: if it throws anything, the activity finishes at once through
            // super.finish before any extras are read, so nativeHandle stays 0 and onDestroy
            // reports nothing.
            PushNotificationService.NativeFake();
        } catch (Throwable ignored) {
            super.finish();
            return;
        }

        requestFullscreen();

        int deviceId = readIntentExtras();

        rootLayout = new FrameLayout(this);
        setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Utils.prepareDirectory(multimediaDir);

        if (mode == 1) {
            // Audio mode follows the user's orientation and uses fixed controls; camera modes lock
            // the window to portrait and turn their controls with the sensor instead.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            setupAudioLayout();
            if (startRecording) {
                startRecordingAudio();
            }
        } else {
            // deviceRotation, stored by show, is multiplied by 90 to give the starting control
            // angle, so 1 gives 90.
            previousAngle = currentAngle = deviceRotation * 90;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            naturalPortrait = Utils.isPortraitMode();
            if (!naturalPortrait)
                previousAngle = 270;  // for landscape devices
            rootLayout.setBackgroundColor(Color.BLACK);
            controller = createCameraImpl();
            if (controller != null)
                controller.initialize(this, rootLayout, deviceId, mode, quality, width, height, monochrome, flashMode, photoStamp, autoRotate);
            ready = true;
            createOrientationListener();
        }
        // In multi-window mode on API 24 and up the window can take another orientation despite
        // the portrait lock, so the whole root is counter-rotated: -90 for landscape, -270 for
        // reverse landscape, -180 for reverse portrait, 0 for portrait. lastWindowOrientation
        // limits this to real changes across layout passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    if (isInMultiWindowMode()) {
                        int windowOrientation = Utils.getCurrentOrientation();
                        if (lastWindowOrientation != windowOrientation) {
                            switch (windowOrientation) {
                                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                                    rootLayout.setRotation(-90);
                                    break;
                                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                                    rootLayout.setRotation(0);
                                    break;
                                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                                    rootLayout.setRotation(-270);
                                    break;
                                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                                    rootLayout.setRotation(-180);
                                    break;
                            }
                            lastWindowOrientation = windowOrientation;
                        }
                    }
                }
            });
        }
    }

    /**
     * The controller is released before super.onDestroy, and the result goes to the native side
     * afterwards, once, with whatever fields the exit path set.
     */
    @Override
    public void onDestroy() {
        if (controller != null) {
            controller.release();
            controller = null;
        }
        super.onDestroy();

        if (nativeHandle != 0) {
            NativeOnResult(nativeHandle, outputPath, resultMimeType, resultCode, resultPath);
            nativeHandle = 0;
        }
    }

    /**
     * On API 24 and below, reapplies the current angle to every control with a turn from an angle
     * to itself, re-placing them without visible motion.
     */
    public void alignRotationLegacy() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
            animateControlsRotation(currentAngle, currentAngle);
    }

    /**
     * Maps the control angle and camera facing to a display rotation. For example, on a
     * portrait-natural device held at 0 with the back camera, it gives 90. Any angle outside the
     * four quarter turns gives 0.
     */
    public int computeDisplayRotation(boolean cameraFacingBack) {
        // For a landscape-natural device at 90, the back camera gives 270 and the front camera 90.
        switch (currentAngle) {
            case 0:
                return naturalPortrait ? (cameraFacingBack ? 90 : 270) : 0;
            case 90:
                return naturalPortrait ? 0 : (cameraFacingBack ? 270 : 90);
            case 180:
                return naturalPortrait ? (cameraFacingBack ? 270 : 90) : 180;
            case 270:
                return naturalPortrait ? 180 : (cameraFacingBack ? 90 : 270);
        }
        return 0;
    }

    /**
     * Close always goes through onBackPressed. In photo mode, while ready only the capture button
     * reaches here, since flash and switch have their own listeners; controls are removed and the
     * controller finishes the capture. After capture, OK either waits for SaveTask behind the
     * progress bar or finishes with the JPEG at once.
     */
    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            onBackPressed();
        } else switch (mode) {
            case 0:
                if (ready) {
                    if (controller.canCapture()) {
                        removeControls();
                        controller.finishCapture();
                    }
                } else if (view == okButton) {
                    if (saveTask != null) {
                        showProgressBar();
                    } else {
                        removePhotoPreview();
                        finishWithJpeg();
                    }
                }
                break;
            case 1:
                if (view == captureButton) {
                    if (recording)
                        completeAudioRecording();
                    else
                        startRecordingAudio();
                } else if (view == playButton) {
                    if (playing && player.isPlaying())
                        pauseAudioPlayback();
                    else
                        startAudioPlayback();
                } else if (view == okButton) {
                    releaseAudioPlayer();
                    finishWithAudio();
                }
                break;
            case 2:
                if (ready) {
                    if (view == captureButton && controller.canCapture()) {
                        // Starting removes the switch button so the camera cannot change
                        // mid-recording and turns the capture button into a red stop button.
                        if (recording) {
                            stopVideoRecording();
                        } else if (startVideoRecording()) {
                            if (switchButton != null) {
                                rootLayout.removeView(switchButton);
                                switchButton = null;
                            }
                            captureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.record_stop));
                            captureButton.setColorFilter(Color.RED);
                        }
                    }
                } else {
                    if (view == playButton) {
                        if (playing && player.isPlaying())
                            pauseVideoPlayback();
                        else
                            startVideoPlayback();
                    } else if (view == okButton) {
                        releaseVideoPlayer();
                        finishWithVideo();
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (orientationListener != null)
            orientationListener.enable();
    }

    /**
     * In audio mode a recording resumes: if onPause stopped the chronometer, its base moves
     * forward by the pause length, so base 1000 paused at 5000 and resumed at 8000 becomes 4000,
     * still showing 4 s; then the tools resume recording. Camera modes resume the controller only
     * when ready, so a preview keeps the camera paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        switch (mode) {
            case 1:
                if (recording) {
                    if (pauseElapsed > 0) {
                        timer.setBase(timer.getBase() + SystemClock.elapsedRealtime() - pauseElapsed);
                        pauseElapsed = 0;
                        timer.start();
                    }
                    MultimediaToolsImpl tools = NativeGetMultimediaToolsImpl(nativeHandle);
                    if (tools != null) {
                        tools.resumeRecording(this);
                    }
                }
                break;
            default:
                if (ready && controller != null)
                    controller.onResume();
                break;
        }
    }

    /**
     * In audio mode a recording is paused through the tools, and completed instead if the tools
     * are missing or refuse. Camera modes release the video recorder, which ends a recording in
     * progress, and pause the controller while capturing.
     */
    @Override
    protected void onPause() {
        switch (mode) {
            case 1:
                if (recording) {
                    if (!backRecording) {
                        pauseElapsed = SystemClock.elapsedRealtime();
                        timer.stop();
                    }

                    MultimediaToolsImpl tools = NativeGetMultimediaToolsImpl(nativeHandle);
                    if (tools == null || !tools.pauseRecording(this))
                        completeAudioRecording();
                }
                break;
            default:
                releaseRecorder();
                break;
        }
        if (ready && controller != null) {
            controller.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (orientationListener != null)
            orientationListener.disable();
        super.onStop();
    }

    /**
     * Expects the recorder prepared by startVideoRecording and the mode 2 chronometer. Marks
     * recording, starts the recorder, reattaches the capture listener and restarts the clock from
     * zero.
     */
    public void resumeVideoRecording() {
        recording = true;
        recorder.start();
        captureButton.setOnClickListener(CaptureActivity.this);
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    /**
     * Contract for the camera implementations made by createCameraImpl: initialize once with the
     * launch parameters, onResume and onPause follow the activity and its preview stages, and
     * release comes from onDestroy. processPhoto runs on SaveTask's background thread, and a null
     * result is treated as failure.
     */
    public interface CaptureController {

        void initialize(CaptureActivity activity, FrameLayout rootLayout, int deviceId, int mode, int quality, int width, int height,
                        boolean monochrome, int flashMode, boolean photoStamp, boolean autoRotate);

        void release();

        boolean canCapture();

        void switchCamera();

        void finishCapture();

        String processPhoto(Bitmap photo, @NonNull PhotoParams photoParams, byte[] jpegData);

        void onResume();

        void onPause();

        boolean isFlashAvailable();

        void setFlashMode(int mode);

        void prepareRecorder(MediaRecorder recorder);

        void startRecorder(MediaRecorder recorder);
    }
}
