/*
 * Robolectric tests that drive the capture screen the way native code does, by calling the static
 * show entry point and then building the activity from the intent it started. Each test registers
 * shadow cameras, system features, camcorder profiles or media durations first. It then presses
 * buttons or feeds a JPEG through fields read by reflection, and finally checks the last recorded
 * NativeOnResult call: handle, file path, MIME type, result code and error text. The After step
 * resets statics and shadow camera info so one test's cameras never reach the next. The old camera
 * API, camera2, video, audio through MultimediaToolsImpl and the flashlight are all covered.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import nativecore.NativeCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Issue 8: the capture screen (photo, video, audio), camera queries, flashlight and CameraNewImpl. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest extends AppRun {

    /**
     * Holds the screen built by the latest show call so a test can destroy it before reading
     * result(); a second show in the same test replaces it.
     */
    private ActivityController<CaptureActivity> capture;

    @Before
    public void setUpApp() {
        // Every test needs the running app, because the helpers reach the package manager, system
        // services and started intents through app.
        startApp(null);
    }

    @After
    public void resetCameraStatics() {
        // Statics outlive a test under Robolectric, so the chosen camera class, the tools
        // singleton and the registered camera infos are all reset here; without this, camera2 from
        // one test could be picked in the next.
        ReflectionHelpers.setStaticField(CaptureActivity.class, "cameraImplClass", null);
        ReflectionHelpers.setStaticField(DeviceToolsManager.class, "instance", null);
        ShadowCamera.clearCameraInfo();
    }

    /**
     * Registers camera infos whose facing equals their id: with front true the loop bound is 2,
     * giving id 0 facing back and id 1 facing front; with false only id 0. Camera and flash
     * features are always on, and the front feature follows the flag.
     */
    private void addCameras(boolean front) {
        for (int id = 0; id < (front ? 2 : 1); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        feature(PackageManager.FEATURE_CAMERA, true);
        feature(PackageManager.FEATURE_CAMERA_FRONT, front);
        feature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    private void feature(String name, boolean on) {
        // Switches a system feature on or off in the shadow package manager; the capture queries
        // read these, so a test can take a camera away without removing its info.
        shadowOf(app.getPackageManager()).setSystemFeature(name, on);
    }

    /** Native's show(); the started intent is run up to the resumed screen. */
    private CaptureActivity show(long handle, int mode, int cameraType, int quality, boolean photoStamp, String path,
            int audioFormat, boolean disableListening, boolean autoRotate) {
        // Every argument this helper does not take is held at one fixed value for all tests, so
        // results differ only by the parameters passed in.
        CaptureActivity.show(handle, mode, cameraType, 0, 0, quality, false, 2, photoStamp, path, audioFormat, true,
                44100, 128000, true, disableListening, autoRotate, false);
        // show is expected to have started exactly one activity; if it started none, the next line
        // gets a null intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup runs create, start and resume, so the screen has opened its camera or recorder
        // before idle lets queued main-thread work finish.
        capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        idle();
        return capture.get();
    }

    private static <T> T field(Object o, String name) {
        // The return type is inferred from the assignment, so asking for the wrong type fails with
        // a ClassCastException at the caller, not here.
        return ReflectionHelpers.getField(o, name);
    }

    private static void click(Object activity, String button) {
        ((View) field(activity, button)).performClick();
        idle();
    }

    private List<Object> result() {
        // The arguments come in the order handle, path, MIME type, result code, error message,
        // which is the order the assertions below compare.
        return Arrays.asList(NativeCore.last("CaptureActivity.NativeOnResult").args);
    }

    /**
     * Builds a w by h image with a blue fill and the left half red, then compresses it at JPEG
     * quality 90; for w 40, columns 0 to 19 are red.
     */
    private static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        // The left half red, so that a flip shows.
        for (int x = 0; x < w / 2; x++)
            for (int y = 0; y < h; y++)
                b.setPixel(x, y, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The camera delivers the picture after the capture button's autofocus. */
    private void takePhoto(CaptureActivity a, byte[] data) {
        click(a, "captureButton");
        CameraOldImpl controller = field(a, "controller");
        Camera camera = field(controller, "camera");
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        controller.onPictureTaken(data, camera);
    }

    @Test
    public void cameraQueriesAnswerForBackAndFront() {
        // With no camera infos registered, the support query answers false before any camera is
        // added.
        assertFalse(CaptureActivity.isCameraSupported());
        addCameras(true);
        assertTrue(CaptureActivity.isCameraSupported());
        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(0));
        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(1));
        // The first entry is the number of width and height pairs that follow: 3 pairs, here
        // 320x240, 640x480 and 800x600.
        int[] sizes = {3, 320, 240, 640, 480, 800, 600};
        assertArrayEquals(sizes, CaptureActivity.getSupportedCameraResolutions(0));
        assertArrayEquals(sizes, CaptureActivity.getSupportedCameraResolutions(1));
        // Asking for camera 1's sizes opened camera 1, which shows the query opens the camera it
        // is asked about.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Without the front camera feature there is no front camera to ask.
        feature(PackageManager.FEATURE_CAMERA_FRONT, false);
        // Camera 1's info is still registered, so the false answer and the null sizes come only
        // from the missing front feature.
        assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
        assertNull(CaptureActivity.getSupportedCameraResolutions(1));
    }

    @Test
    public void photoIsSavedAndOkReportsItsPath() throws Exception {
        addCameras(true);
        // Mode 0 with camera type 0 opens the back camera for a photo; the front camera is also
        // registered, which is why a switch button exists.
        CaptureActivity a = show(1001, 0, 0, 90, false, null, 0, false, false);
        FrameLayout root = field(a, "rootLayout");
        assertTrue(root.getChildAt(0) instanceof CameraPreview);
        assertNotNull(field(a, "switchButton"));
        // The flash is read from the live camera parameters, so each click must have written them
        // back to the camera.
        Camera camera = field(field(a, "controller"), "camera");
        // Flash cycles auto → off → on.
        click(a, "flashButton");
        assertEquals("off", camera.getParameters().getFlashMode());
        click(a, "flashButton");
        assertEquals("on", camera.getParameters().getFlashMode());

        byte[] data = jpeg(40, 30);
        takePhoto(a, data);
        idle();
        PhotoPreviewView preview = field(a, "photoView");
        // The 40-pixel-wide preview shows the picture unscaled, and scale 1 means no mirroring for
        // the back camera.
        assertEquals(40, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertEquals(1f, preview.getScaleX(), 0);
        // OK is pressed only after the save has cleared saveTask, so the path is known when the
        // result is sent.
        waitFor(() -> field(a, "saveTask") == null);
        click(a, "okButton");
        assertTrue(a.isFinishing());
        capture.destroy();

        String path = (String) result().get(1);
        assertTrue(path.contains("/multimedia/photo/"));
        // Code 0 with a null message marks success; the handle is passed back as a long.
        assertEquals(Arrays.asList(1001L, path, "image/jpeg", 0, null), result());
        // With no stamp and the back camera, the file holds exactly the bytes the camera gave,
        // with no re-encoding.
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void frontPhotoIsMirroredTurnedAndStamped() throws Exception {
        addCameras(true);
        NativeCore.answer("CaptureActivity.NativeGetPhotoStampString", h -> "2025-01-02 10:00");
        // Camera type 1 selects the front camera, with the photo stamp and auto-rotation both on.
        CaptureActivity a = show(1002, 0, 1, 90, true, null, 0, false, true);
        takePhoto(a, jpeg(40, 30));
        idle();
        // A scaleX of -1 mirrors the preview, so the front camera's picture is shown as a mirror
        // would show it.
        assertEquals(-1f, ((PhotoPreviewView) field(a, "photoView")).getScaleX(), 0);
        waitFor(() -> field(a, "saveTask") == null);
        // The stamp text is asked for with the screen's own handle as the first argument.
        assertEquals(1002L, NativeCore.last("CaptureActivity.NativeGetPhotoStampString").arg(0));
        click(a, "okButton");
        capture.destroy();
        // Re-rendered: turned a quarter for the front camera held upright.
        byte[] bytes = Files.readAllBytes(new File((String) result().get(1)).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(30, saved.getWidth());
        assertEquals(40, saved.getHeight());
        // Mirrored, then turned: the left half comes out on top.
        assertTrue(Color.red(saved.getPixel(15, 5)) > 200);
    }

    @Test
    public void backGivesCodeOneAndNoCameraCodeTwo() {
        // Only the back camera is registered, so no switch button is created.
        addCameras(false);
        CaptureActivity a = show(1003, 0, 0, 90, false, null, 0, false, false);
        assertNull(field(a, "switchButton"));
        a.onBackPressed();
        capture.destroy();
        // Back gives code 1 with no path, type or message.
        assertEquals(Arrays.asList(1003L, null, null, 1, null), result());

        // With no camera infos, opening fails during setup, so the screen is already finishing
        // when show returns; the code is 2 with the error text.
        ShadowCamera.clearCameraInfo();
        a = show(1004, 0, 0, 90, false, null, 0, false, false);
        assertTrue(a.isFinishing());
        capture.destroy();
        assertEquals(Arrays.asList(1004L, null, null, 2, "Camera opening error."), result());
    }

    @Test
    public void failedSaveIsNotReportedAsSuccessWhenOkWaited() {
        addCameras(false);
        CaptureActivity a = show(1005, 0, 0, 90, false, null, 0, false, false);
        // Folders where the next seconds' photos would go: the save cannot write its file.
        long now = System.currentTimeMillis();
        for (int i = 0; i < 20; i++)
            new File(Utils.getCacheDirectory() + "/" + CaptureActivity.photoDir,
                    new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date(now + i * 1000)) + ".jpg").mkdirs();
        takePhoto(a, jpeg(40, 30));
        // OK while the save runs: the screen waits for it.
        ((View) field(a, "okButton")).performClick();
        // A progress bar is shown while OK waits for the save to end.
        assertNotNull(field(a, "progressBar"));
        waitFor(() -> field(a, "saveTask") == null);
        capture.destroy();
        // The blocking folders are removed so later tests can save photos; delete works on them
        // because they are empty.
        for (File f : new File(Utils.getCacheDirectory(), CaptureActivity.photoDir).listFiles())
            f.delete();
        // The failed save turns the waited OK into code 3, and the message carries the exception's
        // text.
        assertEquals(Arrays.asList(1005L, null, null, 3), result().subList(0, 4));
        assertTrue(((String) result().get(4)).contains("FileNotFoundException"));
    }

    @Test
    public void videoIsRecordedWithTheQualityProfileAndPlayedBack() {
        addCameras(true);
        // Camera 0's only registered profile gives 30 fps at 1920x1080; the assertions below show
        // the recorder took its frame rate and width.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4,
                        2, 8000000, 30, 1920, 1080, 3, 128000, 48000, 2));
        // Every media source reports a duration of 3000 ms, which the playback later shows as
        // 00:03.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Mode 2 records video with the back camera.
        CaptureActivity a = show(2001, 2, 0, 0, false, null, 0, false, false);
        click(a, "captureButton");
        MediaRecorder recorder = field(a, "recorder");
        ShadowMediaRecorder shadowRecorder = Shadow.extract(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertEquals(30, shadowRecorder.getVideoFrameRate());
        assertEquals(1920, shadowRecorder.getVideoWidth());
        // Even though a front camera exists, there is no switch button while recording.
        assertNull(field(a, "switchButton"));
        String path = shadowRecorder.getOutputPath();
        // The recorder writes under the multimedia video folder, and the result later reports this
        // same path.
        assertTrue(path.contains("/multimedia/video/"));

        // The second click stops recording and shows playback, whose texture view is the first
        // child of the preview container.
        click(a, "captureButton");
        FrameLayout container = field(a, "previewContainer");
        CaptureActivity.AspectTextureView view = (CaptureActivity.AspectTextureView) container.getChildAt(0);
        // Playback is set up only once the texture is available, so the test reports it itself;
        // the seek bar maximum is the 3000 ms duration.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        idle();
        assertEquals(3000, ((SeekBar) field(a, "seekBar")).getMax());
        assertEquals("00:03", ((TextView) field(a, "durationText")).getText().toString());
        click(a, "okButton");
        capture.destroy();
        assertEquals(Arrays.asList(2001L, path, "video/mp4", 0, null), result());
    }

    @Test
    public void audioIsRecordedByTheToolsAndOkReportsIt() throws Exception {
        // Tools are handed out for handle 3001 only, so the later show for 3002 finds none.
        MultimediaToolsImpl tools = new MultimediaToolsImpl(77);
        NativeCore.answer("CaptureActivity.NativeGetMultimediaToolsImpl", h -> (long) h[0] == 3001 ? tools : null);
        File dir = Files.createTempDirectory("audio").toFile();
        String path = new File(dir, "a.m4a").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Mode 1 records audio into the given path; the tools' recorder is set up during show with
        // 2 channels at 44100 Hz.
        CaptureActivity a = show(3001, 1, 0, 0, false, path, 0, false, false);
        ShadowMediaRecorder shadowRecorder = Shadow.extract((MediaRecorder) field(tools, "mediaRecorder"));
        assertEquals(path, shadowRecorder.getOutputPath());
        assertEquals(2, shadowRecorder.getAudioChannels());
        assertEquals(44100, shadowRecorder.getAudioSamplingRate());
        click(a, "captureButton");
        // The click stops recording and the tools drop their recorder; the 5000 ms duration
        // registered for the path shows as 00:05.
        assertNull(field(tools, "mediaRecorder"));
        assertEquals("00:05", ((TextView) field(a, "durationText")).getText().toString());
        click(a, "okButton");
        capture.destroy();
        assertEquals(Arrays.asList(3001L, path, "audio/mp4", 0, null), result());
        // Stopping from the screen makes no stop-recording call to the tools' native side.
        assertNull(NativeCore.last("MultimediaToolsImpl.NativeOnStopAudioRecording"));

        // No tools for the handle: code 5; in a call: code 6.
        show(3002, 1, 0, 0, false, path, 0, false, false);
        capture.destroy();
        assertEquals(Arrays.asList(3002L, null, null, 5, null), result());
        NativeCore.answer("CaptureActivity.NativeGetMultimediaToolsImpl", h -> tools);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        show(3003, 1, 0, 0, false, path, 0, false, false);
        capture.destroy();
        assertEquals(Arrays.asList(3003L, null, null, 6, null), result());
    }

    @Test
    public void flashlightTurnsTheTorchOnOnceAndOff() {
        addCameras(false);
        // The back camera can focus at infinity.
        Camera.open().getParameters().set("focus-mode-values", "auto,infinity");
        DeviceToolsManager tools = new DeviceToolsManager();
        assertTrue(tools.flashlightSupported());
        tools.turnFlashlightOn(true);
        Object torch = field(tools, "controller");
        Camera camera = field(torch, "camera");
        // Turning the torch on opens the back camera, sets torch flash and infinity focus, and
        // starts the preview.
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertEquals("infinity", camera.getParameters().getFocusMode());
        assertTrue(shadowOf(camera).isPreviewing());
        tools.turnFlashlightOn(true);
        // A second turn-on keeps the same camera rather than opening another one.
        assertTrue(camera == field(torch, "camera"));
        // The capture screen's queries let the torch go first.
        CaptureActivity.isCameraSupported();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(field(torch, "camera"));

        // With the flash feature off, turning on leaves no camera held.
        feature(PackageManager.FEATURE_CAMERA_FLASH, false);
        tools.turnFlashlightOn(true);
        assertNull(field(torch, "camera"));
    }

    @Test
    public void continuousVideoFocusIsLeftToTheCamera() {
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        camera.setParameters(p);
        // With continuous-video focus already set, startAutoFocus must not call autoFocus.
        new CameraAutoFocusHelper(camera).startAutoFocus();
        // An autofocus call would lock the focus there.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    }

    /**
     * For 640x480 this gives JPEG 640x480 and 320x240 and a preview 640x480. The map is built
     * through its 18-parameter constructor by reflection, with the configs first, empty duration
     * lists second and third, false last and the rest null. It returns null if no such constructor
     * exists.
     */
    private static StreamConfigurationMap streamMap(int w, int h) throws Exception {
        // 0x21 is the HAL's JPEG (blob) format, 0x22 the one SurfaceTexture takes.
        StreamConfiguration[] configs = {new StreamConfiguration(0x21, w, h, false), new StreamConfiguration(0x22, w, h, false),
                new StreamConfiguration(0x21, w / 2, h / 2, false)};
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        Object[] args = new Object[18];
        args[0] = configs;
        args[1] = args[2] = none;
        args[17] = false;
        for (java.lang.reflect.Constructor<?> c : StreamConfigurationMap.class.getConstructors())
            if (c.getParameterCount() == 18)
                return (StreamConfigurationMap) c.newInstance(args);
        return null;
    }

    /**
     * Each camera2 camera is full hardware level with a flash; without a map its sizes cannot be
     * read.
     */
    private void addCamera2(String id, int facing, StreamConfigurationMap map) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(c);
        sc.set(CameraCharacteristics.LENS_FACING, facing);
        sc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        if (map != null)
            sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
    }

    @Test
    @Config(shadows = camera2.ShadowLooperCameraDevice.class)
    public void camera2IsChosenWhenItsCamerasAreFull() throws Exception {
        addCameras(true);
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, streamMap(640, 480));
        addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, null);
        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(1));
        // Only the JPEG entries count: two pairs, 640x480 and its half, 320x240.
        assertArrayEquals(new int[] {2, 640, 480, 320, 240}, CaptureActivity.getSupportedCameraResolutions(0));
        // A camera whose sizes cannot be read gives null, never an empty array.
        assertNull(CaptureActivity.getSupportedCameraResolutions(1));

        // Video: Robolectric has no ImageReader for the photo mode's JPEG stream.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4,
                        2, 8000000, 30, 1280, 720, 3, 128000, 48000, 2));
        CaptureActivity a = show(4001, 2, 0, 0, false, null, 0, false, false);
        CameraNewImpl controller = field(a, "controller");
        FrameLayout root = field(a, "rootLayout");
        AutoFitTextureView view = (AutoFitTextureView) root.getChildAt(0);
        view.setSurfaceTexture(new SurfaceTexture(false));
        // The surface arrives in portrait, 480x640, and the preview chosen is the 640x480 stream
        // size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 480, 640);
        idle();
        assertEquals(new android.util.Size(640, 480), view.getPreviewSize());
        assertTrue(controller.canCapture());
        assertNotNull(field(a, "captureButton"));
        click(a, "captureButton");
        ShadowMediaRecorder shadowRecorder = Shadow.extract((MediaRecorder) field(a, "recorder"));
        // Under camera2 the recorder takes its video from a surface and is recording after one
        // click.
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadowRecorder.getVideoSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        a.onBackPressed();
        capture.destroy();
        // Back during recording still gives code 1 with no path.
        assertEquals(Arrays.asList(4001L, null, null, 1, null), result());

        // Torch by camera2 too.
        DeviceToolsManager tools = new DeviceToolsManager();
        // With camera2 chosen, the torch goes through the camera manager's torch mode on camera id
        // 0 instead of opening a camera.
        tools.turnFlashlightOn(true);
        assertTrue(shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getTorchMode("0"));
    }
}
