/*
 * Drives a camera2 CameraDevice for CaptureActivity. initialize stores the settings and picks a
 * camera id, and onResume opens that camera through openCamera. createPreviewSession starts the
 * preview once the device is open and the AutoFitTextureView has its size. In photo mode, a
 * one-slot JPEG ImageReader shares the session, and finishCapture sends a still request whose
 * result flows through onImageAvailable to CameraOldImpl's delivery and save helpers. In video
 * mode, startRecorder replaces the session with one that also feeds the MediaRecorder surface. The
 * previewing flag gates capture, flash changes and camera switching, and a null textureView marks
 * the released state.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Photo and video capture using the android.hardware.camera2 API. It calls the activity back the
// same way as CameraOldImpl. Camera callbacks run on the thread that opened the camera (the UI
// thread).
//
@SuppressLint({"NewApi", "MissingPermission"})
public class CameraNewImpl implements CaptureActivity.CaptureController, ImageReader.OnImageAvailableListener
{
	// Reads the static App.sActivity, so every static query here needs that activity set.
	private static CameraManager getCameraManager()
	{
		return (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
	}

	// Types 0 and 1 ask for the first back and the first front camera. Any other type takes
	// whichever of the two exists. null means no such camera.
	private static String findCameraId(int cameraType)
	{
		// The fallback recurses only with types 0 and 1, which take the lookup below, so it ends
		// after at most two lookups.
		if (cameraType != 0 && cameraType != 1) {
			String id = findCameraId(0);
			return id != null ? id : findCameraId(1);
		}
		int facing = cameraType == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
		try {
			CameraManager manager = getCameraManager();
			// The first id in the manager's order with the wanted facing wins; any failure while
			// reading characteristics ends the search with null.
			for (String id : manager.getCameraIdList()) {
				Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
				if (lensFacing != null && lensFacing == facing)
					return id;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Camera2 is used only when the device has cameras and none of them is a LEGACY device, which
	// would only emulate camera2 on top of the old API.
	@Keep
	public static boolean isCamera2ApiSupported()
	{
		try {
			CameraManager manager = getCameraManager();
			String[] ids = manager.getCameraIdList();
			if (ids.length == 0)
				return false;
			for (String id : ids) {
				// A missing level counts as LEGACY, and a single LEGACY camera sends the whole
				// device to the old API.
				Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
				if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
					return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Keep
	public static boolean isSpecificDeviceCameraSupported(int cameraType)
	{
		return findCameraId(cameraType) != null;
	}

	// Same layout as CameraOldImpl: [count, w0, h0, w1, h1, ...] of the JPEG sizes, or null when
	// there is no such camera or its sizes cannot be read.
	@Keep
	public static int[] getSupportedCameraResolutions(int cameraType)
	{
		try {
			// A missing camera, a missing map or any other failure lands in the catch and yields
			// null.
			CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(findCameraId(cameraType));
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
			// Example: sizes 1920x1080 and 640x480 give [2, 1920, 1080, 640, 480].
			int next = 0;
			int[] result = new int[1 + sizes.length * 2];
			result[next++] = sizes.length;
			for (Size size : sizes) {
				result[next++] = size.getWidth();
				result[next++] = size.getHeight();
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	@Keep
	public static boolean hasSeveralCameras()
	{
		try {
			// True only when a front camera exists and the device lists more than one camera.
			return isSpecificDeviceCameraSupported(1) && getCameraManager().getCameraIdList().length > 1;
		} catch (Exception e) {
			return false;
		}
	}

	private CaptureActivity activity;
	private FrameLayout container;
	private AutoFitTextureView textureView;

	// Set by initialize and again by openCamera, so onResume reopens the camera last opened,
	// including after a switch.
	private String cameraId;
	private int facing;
	private boolean flashAvailable;
	private CameraDevice cameraDevice;
	private CameraCaptureSession captureSession;
	private CaptureRequest.Builder previewRequestBuilder;
	// Kept from the preview session so startRecorder can target the same view surface.
	private Surface previewSurface;
	// Exists only in photo mode; closeCamera closes and clears it.
	private ImageReader imageReader;

	private int captureMode;
	private int jpegQuality;
	private int requestedWidth;
	private int requestedHeight;
	private int flashMode;
	private boolean grayscale;
	private boolean addTimestamp;
	private boolean needsTransform;

	// True from a configured preview session until release or a switch. canCapture, switchCamera
	// and setFlashMode all depend on it.
	private boolean previewing;

	@Keep
	public CameraNewImpl()
	{
	}

	private void setPreviewing(final boolean value)
	{
		// As in CameraOldImpl, the UI is posted to only on a change.
		if (previewing != value) {
			previewing = value;

			// The posted task reads the field when it runs, so each task applies whatever value is
			// current at that moment.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.setControlsVisible(previewing);
				} });
		}
	}

	private void reportError(Exception e)
	{
		e.printStackTrace();
		// Every reported failure ends the activity with the stack trace text.
		activity.finishWithCameraError(Utils.getStackTraceString(e));
	}

	private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(@NonNull CameraDevice camera) {
			// A camera that opens after release is closed at once.
			if (textureView == null) {
				camera.close();
				return;
			}
			cameraDevice = camera;
			createPreviewSession();
		}

		@Override
		public void onDisconnected(@NonNull CameraDevice camera) {
			// A disconnect closes and forgets the device without ending the activity.
			camera.close();
			cameraDevice = null;
		}

		@Override
		public void onError(@NonNull CameraDevice camera, int error) {
			// Unlike a disconnect, an error also ends the activity.
			camera.close();
			cameraDevice = null;
			activity.finishWithCameraError("Camera opening error.");
		}
	};

	// The texture view is created once and kept across a camera switch; only the sizes change.
	// The preview session starts when both the camera is open and the view knows its size,
	// whichever comes last.
	private void openCamera(String id)
	{
		if (id == null) {
			activity.finishWithCameraError("Camera opening error.");
			return;
		}
		try {
			CameraManager manager = getCameraManager();
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
			Boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
			cameraId = id;
			// An unknown facing counts as back. A switch then picks the front camera, and
			// recording uses the back-camera profile.
			facing = lensFacing != null ? lensFacing : CameraCharacteristics.LENS_FACING_BACK;
			flashAvailable = hasFlash != null && hasFlash;

			// The picture size is chosen only in photo mode, as in CameraOldImpl; the preview then
			// takes the sizes nearest to its ratio. Otherwise the preview fits the view.
			Size pictureSize = null;
			if (captureMode == 0) {
				List<Size> sizes = Arrays.asList(map.getOutputSizes(ImageFormat.JPEG));
				// Both sizes must be nonzero, which also keeps chooseBestSize from dividing by a
				// zero width; otherwise the largest JPEG size by area is taken.
				if ((requestedWidth != 0) && (requestedHeight != 0))
					pictureSize = chooseBestSize(sizes);
				else
					pictureSize = Collections.max(sizes, new SizeAreaComparator());
				// The reader holds one image at a time. A null handler delivers onImageAvailable
				// on the calling thread's looper.
				imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
				imageReader.setOnImageAvailableListener(this, null);
			}

			if (textureView == null) {
				textureView = new AutoFitTextureView(activity, this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				// Index 0 puts the preview under any views already in the container.
				container.addView(textureView, 0, params);
			}
			// Preview candidates are the sizes the camera can stream to a SurfaceTexture.
			Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
			if (pictureSize != null)
				textureView.setSizesAndChoose(previewSizes, pictureSize);
			else
				textureView.setSizes(previewSizes);
			textureView.applyStoredSize();

			// Opening is asynchronous, and stateCallback.onOpened continues the setup. The null
			// handler runs the callbacks on this thread's looper.
			manager.openCamera(id, stateCallback, null);
		} catch (Exception e) {
			reportError(e);
		}
	}

	private void closeCamera()
	{
		// Closes the session, then the device, then the reader, nulling each one so a second call
		// does nothing.
		if (captureSession != null) {
			captureSession.close();
			captureSession = null;
		}
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}
		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
	}

	// Called by AutoFitTextureView once the view size is known, and when the camera opens. The
	// preview surface is kept for the recording session.
	void createPreviewSession()
	{
		// Called both from onOpened and from the texture view, in either order. The call that
		// finds an open device and a sized, available texture does the work; the earlier call
		// returns here.
		if (cameraDevice == null || textureView == null || !textureView.isAvailable() || textureView.getPreviewSize() == null)
			return;
		try {
			SurfaceTexture texture = textureView.getSurfaceTexture();
			Size previewSize = textureView.getPreviewSize();
			// Sizing the texture buffer before wrapping it in a Surface makes the camera stream at
			// the chosen preview size rather than the texture's default.
			texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
			Surface surface = new Surface(texture);
			previewSurface = surface;
			previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			previewRequestBuilder.addTarget(surface);
			applyFlashMode(previewRequestBuilder);
			// The photo session registers the reader's surface up front, because a still request
			// may only target surfaces the session was created with.
			List<Surface> outputs = imageReader != null ? Arrays.asList(surface, imageReader.getSurface()) : Collections.singletonList(surface);
			startSession(previewRequestBuilder, outputs, false);
		} catch (CameraAccessException e) {
			reportError(e);
		}
	}

	// A new session replaces the previous one. Once its repeating request runs, the preview shows
	// the controls, and a recording session starts the recorder.
	private void startSession(final CaptureRequest.Builder builder, List<Surface> outputs, final boolean recording)
		throws CameraAccessException
	{
		cameraDevice.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
			@Override
			public void onConfigured(@NonNull CameraCaptureSession session) {
				// The device may have been closed while the session was being configured; the new
				// session is then ignored.
				if (cameraDevice == null)
					return;
				captureSession = session;
				try {
					// No capture callback is attached; the repeating request only feeds the target
					// surfaces.
					session.setRepeatingRequest(builder.build(), null, null);
					if (recording)
						activity.resumeVideoRecording();
					else
						setPreviewing(true);
				} catch (CameraAccessException | IllegalStateException e) {
					reportError(e);
				}
			}

			@Override
			public void onConfigureFailed(@NonNull CameraCaptureSession session) {
				activity.finishWithCameraError("Camera opening error.");
			}
		}, null);
	}

	// Modes 0, 1 and any other value are off, on and auto, as in CameraOldImpl.flashModeName.
	private void applyFlashMode(CaptureRequest.Builder builder)
	{
		// Without a flash unit, the template's auto-exposure mode is left as it is.
		if (!flashAvailable)
			return;
		switch (flashMode) {
		case 0:
			// FLASH_MODE takes effect only under the plain ON or OFF auto-exposure modes, so mode
			// 0 sets ON together with FLASH_MODE_OFF.
			builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
			builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
			break;
		case 1:
			builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
			break;
		default:
			builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
			break;
		}
	}

	// Same rule as CameraOldImpl.chooseBestSize: an exact match, else the width nearest to the
	// request among sizes within 0.1 of the (portrait) ratio, else the nearest width of all.
	private Size chooseBestSize(List<Size> sizes)
	{
		Size best = null;
		// The request's height over width is compared with each size's width over height, so a
		// portrait request matches a landscape sensor size. Example: a 1080x1920 request gives
		// 1.78. Among 4000x3000 (1.33), 1920x1080 and 1280x720 (both 1.78), 1280x720 wins, since
		// its width is 200 from 1080 against 840.
		final double requestedRatio = (double)requestedHeight / requestedWidth;
		double bestWidthDiff = Double.MAX_VALUE;
		for (Size size : sizes) {
			if (size.getWidth() == requestedWidth && size.getHeight() == requestedHeight)
				return size;
			if (Math.abs((double)size.getWidth() / size.getHeight() - requestedRatio) > 0.1)
				continue;
			if (Math.abs(size.getWidth() - requestedWidth) < bestWidthDiff) {
				bestWidthDiff = Math.abs(size.getWidth() - requestedWidth);
				best = size;
			}
		}
		// Reached only when no size is within 0.1 of the ratio. bestWidthDiff is then still
		// MAX_VALUE, so the nearest width of all sizes wins, and an empty list returns null.
		if (best == null) {
			for (Size size : sizes) {
				if (Math.abs(size.getWidth() - requestedWidth) < bestWidthDiff) {
					bestWidthDiff = Math.abs(size.getWidth() - requestedWidth);
					best = size;
				}
			}
		}
		return best;
	}

	private CaptureActivity.PhotoParams createPhotoTransform()
	{
		CaptureActivity.PhotoParams params = new CaptureActivity.PhotoParams();
		if (needsTransform) {
			params.matrix = new Matrix();
			// Front-camera photos are flagged as mirrored; the matrix itself only rotates.
			if (facing == CameraCharacteristics.LENS_FACING_FRONT)
				params.mirrored = true;
			float rotation = activity.computeDisplayRotation(facing == CameraCharacteristics.LENS_FACING_BACK);
			params.rotation = rotation;
			params.matrix.setRotate(rotation);
			// A zero rotation leaves an identity matrix, which is dropped so no transform is
			// applied.
			if (params.matrix.isIdentity())
				params.matrix = null;
		}
		return params;
	}

	@Override
	public void onImageAvailable(ImageReader reader)
	{
		Image image = reader.acquireLatestImage();
		if (image == null)
			return;
		// A JPEG image has a single plane holding the whole compressed file. The bytes are copied
		// out and the image closed before delivery, which frees the reader's only slot for the
		// next capture.
		ByteBuffer buffer = image.getPlanes()[0].getBuffer();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		image.close();

		CameraOldImpl.deliverPhoto(activity, data, createPhotoTransform(), grayscale || addTimestamp);
	}

//////////////////////////////////////////////////////////////////////////////////////
// CaptureController implementation

	@Override
	public void initialize(CaptureActivity activity, FrameLayout container, int cameraType,
		int captureMode, int jpegQuality, int requestedWidth, int requestedHeight,
		boolean grayscale, int flashMode, boolean addTimestamp, boolean needsTransform)
	{
		this.activity = activity;
		this.container = container;
		this.captureMode = captureMode;
		// JPEG quality is limited to 95 on API 26-28, as in CameraOldImpl.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
			jpegQuality = Math.min(jpegQuality, 95);
		this.jpegQuality = jpegQuality;
		this.requestedWidth = requestedWidth;
		this.requestedHeight = requestedHeight;
		this.grayscale = grayscale;
		this.flashMode = flashMode;
		this.addTimestamp = addTimestamp;
		this.needsTransform = needsTransform;
		// Only the id is chosen here; onResume opens the camera.
		cameraId = findCameraId(cameraType);
	}

	@Override
	public boolean isFlashAvailable()
	{
		// False until the device has opened, even if the chosen camera has a flash.
		return cameraDevice != null && flashAvailable;
	}

	@Override
	public void setFlashMode(int mode)
	{
		flashMode = mode;
		// A session exists to update only while previewing. The reused preview builder gets the
		// new mode and is resubmitted as the repeating request.
		if (previewing) {
			applyFlashMode(previewRequestBuilder);
			try {
				captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void release()
	{
		// Hides the controls first, then closes the camera objects. Clearing textureView
		// afterwards tells onResume to reopen and tells stateCallback.onOpened to close a camera
		// that opens late.
		setPreviewing(false);
		closeCamera();
		if (container != null && textureView != null) {
			container.removeView(textureView);
			textureView = null;
		}
	}

	@Override
	public boolean canCapture()
	{
		return previewing;
	}

	@Override
	public void switchCamera()
	{
		// Ignored unless the preview is running. The texture view stays, so openCamera only
		// refreshes its sizes; if the opposite camera does not exist, the null id ends the
		// activity.
		if (previewing) {
			setPreviewing(false);
			closeCamera();
			openCamera(findCameraId(facing == CameraCharacteristics.LENS_FACING_BACK ? 1 : 0));
		}
	}

	// The picture arrives in onImageAvailable. JPEG_ORIENTATION is left unset, so the JPEG keeps
	// the sensor orientation and the rotation is applied by processPhoto, as in CameraOldImpl.
	@Override
	public void finishCapture()
	{
		try {
			// Needs photo mode and a live session. Checked and runtime failures alike go to
			// reportError.
			CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(imageReader.getSurface());
			builder.set(CaptureRequest.JPEG_QUALITY, (byte) jpegQuality);
			applyFlashMode(builder);
			captureSession.capture(builder.build(), null, null);
		} catch (CameraAccessException | RuntimeException e) {
			reportError(e);
		}
	}

	@Override
	public String processPhoto(Bitmap src, @NonNull CaptureActivity.PhotoParams params, byte[] data)
	{
		// Saving and post-processing are shared with CameraOldImpl, using this capture's
		// grayscale, timestamp and quality settings.
		return CameraOldImpl.savePhoto(activity, src, params, data, grayscale, addTimestamp, jpegQuality);
	}

	@Override
	public void onResume()
	{
		// The texture view exists from openCamera until release, so repeated resumes do not
		// reopen the camera.
		if (textureView == null)
			openCamera(cameraId);
	}

	@Override
	public void onPause()
	{
		// Pausing releases everything, so each resume opens the camera afresh.
		release();
	}

	// Same profiles as CameraOldImpl. The camera feeds the recorder through its surface, which
	// startRecorder adds to a new session once the activity has prepared the recorder.
	@Override
	public void prepareRecorder(MediaRecorder recorder)
	{
		// MediaRecorder needs its audio and video sources set before setProfile.
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

		// A jpegQuality of 0 picks the high profile for the current facing; any other value picks
		// the low profile.
		if (jpegQuality == 0) {
			if (facing == CameraCharacteristics.LENS_FACING_BACK)
				recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
			else
				recorder.setProfile(CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_HIGH));
		} else {
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			// When no low profile comes back, the back camera's low profile is used, forced to
			// MPEG-4 at 15 frames per second.
			if (profile == null) {
				profile = CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_LOW);
				profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
				profile.videoFrameRate = 15;
			}
			recorder.setProfile(profile);
		}
		recorder.setOrientationHint(activity.computeDisplayRotation(facing == CameraCharacteristics.LENS_FACING_BACK));
	}

	@Override
	public void startRecorder(MediaRecorder recorder)
	{
		try {
			// MediaRecorder gives out its input surface only after prepare, so this call must
			// follow the activity's prepare.
			Surface recorderSurface = recorder.getSurface();
			CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
			builder.addTarget(previewSurface);
			builder.addTarget(recorderSurface);
			// The record session replaces the preview session. Its onConfigured calls
			// activity.resumeVideoRecording instead of setting previewing.
			startSession(builder, Arrays.asList(previewSurface, recorderSurface), true);
		} catch (CameraAccessException e) {
			reportError(e);
		}
	}

	// Orders sizes by pixel area, like CameraOldImpl.AreaComparator.
	static class SizeAreaComparator implements Comparator<Size>
	{
		@Override
		public int compare(Size lhs, Size rhs)
		{
			// Areas are multiplied as long so large sizes cannot overflow int; signum turns the
			// difference into -1, 0 or 1.
			return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
		}
	}
}
