/*
 * Captures photos and video with the legacy android.hardware.Camera API for CaptureActivity, and
 * offers static queries about camera availability and picture resolutions. initialize stores the
 * settings, onResume opens the camera and adds a CameraPreview, and onPause and release tear both
 * down in reverse. A photo moves from finishCapture through autofocus to onAutoFocus, then
 * takePicture, onPictureTaken and deliverPhoto, which hands the bitmap to the activity.
 * processPhoto then writes it to a JPEG file through savePhoto. The static deliverPhoto and
 * savePhoto also serve CameraNewImpl. prepareRecorder hands the unlocked camera to a MediaRecorder
 * for video.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Photo and video capture using the legacy android.hardware.Camera API.
//
public class CameraOldImpl implements CaptureActivity.CaptureController, Camera.AutoFocusCallback, Camera.PictureCallback
{
	/**
	 * Type 0 and type 1 return the back and front facing constants directly and are used as camera
	 * ids. Any other type picks back if the device reports a camera feature, otherwise front,
	 * otherwise -1.
	 */
	private static int findCameraId(int cameraType)
	{
		if (cameraType == 0) {
			return Camera.CameraInfo.CAMERA_FACING_BACK;
		} else if (cameraType == 1) {
			return Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		
		int cameraId;
		
		PackageManager pm = App.sActivity.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		else if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		else
			cameraId = -1;
		
		return cameraId;
	}
	
	/**
	 * Checks the package-manager feature that matches the resolved facing. A result of -1 from
	 * findCameraId yields false.
	 */
	@Keep
	public static boolean isSpecificDeviceCameraSupported(int cameraType)
	{
		int cameraId = findCameraId(cameraType);
		switch (cameraId)
		{
		case Camera.CameraInfo.CAMERA_FACING_BACK:
			return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		case Camera.CameraInfo.CAMERA_FACING_FRONT:
			return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		default:
			return false;
		}
	}
	
	/**
	 * Returns null when no camera could be opened, when the size list is null, or when reading the
	 * parameters throws.
	 */
	@Keep
	public static int[] getSupportedCameraResolutions(int cameraType)
	{
		int next = 0;
		int [] result = null;
		Camera camera = null;
		int cameraId = findCameraId(cameraType);
		
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			// If opening the front id fails, the id is switched to back. The back camera is opened
			// only when the front-camera feature is reported; otherwise camera stays null and null
			// is returned.
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					PackageManager manager = App.sActivity.getPackageManager();
					cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
					if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
						camera = Camera.open(cameraId);
				} catch (Exception e2) {
					return result;
				}
			}

		}
		
		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();
				
				List<Camera.Size> sizes = params.getSupportedPictureSizes();
				if (sizes != null) {
					// Layout is a count followed by width/height pairs. For example, two sizes
					// 640x480 and 1280x720 give [2, 640, 480, 1280, 720], length 1 + 2*2 = 5.
					result = new int[1 + sizes.size() * 2];
					result[next++] = sizes.size();
					
					for (int i = 0; i < sizes.size(); ++i) {
						result[next++] = sizes.get(i).width;
						result[next++] = sizes.get(i).height;
					}
				}
				camera.release();
			} catch (Exception ignored) {
			}
		}
		
		return result;
	}

	@Keep
	public static boolean hasSeveralCameras()
	{
		// True only when the front camera is reported and more than one camera exists.
		return isSpecificDeviceCameraSupported(1) && Camera.getNumberOfCameras() > 1;
	}
	
	private CaptureActivity activity;
	private FrameLayout container;
	private CameraPreview preview;
	
	private Camera camera;
	private int cameraId;
	/**
	 * 0 means photo mode, which sets picture size, JPEG quality and flash in openCamera. Other
	 * values skip those settings.
	 */
	private int captureMode;
	/**
	 * Holds the JPEG quality in photo mode. prepareRecorder also reads it to choose a video
	 * profile, where 0 selects high quality.
	 */
	private int jpegQuality;
	private int requestedWidth;
	private int requestedHeight;
	private String flashMode;
	private boolean grayscale;
	private boolean addTimestamp;
	/**
	 * When false, createPhotoTransform leaves the matrix null and no flip or rotation is applied.
	 */
	private boolean needsTransform;
	
	private CameraAutoFocusHelper autoFocusTimer;
	/**
	 * Also serves as the gate for canCapture, setFlashMode and switchCamera.
	 */
	private boolean previewing;
	
	@Keep
	public CameraOldImpl()
	{
	}
	
	/**
	 * Controls are updated only when the state actually changes, and on the UI thread because
	 * callers such as release may run elsewhere.
	 */
	private void setPreviewing(final boolean value)
	{
		if (previewing != value) {
			previewing = value;
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.setControlsVisible(previewing);
				} });
		}
	}
	
	/**
	 * 0 maps to off, 1 to on, and any other value to auto.
	 */
	private String flashModeName(int mode)
	{
		switch (mode) {
		case 0:
			return Camera.Parameters.FLASH_MODE_OFF;
		case 1:
			return Camera.Parameters.FLASH_MODE_ON;
		}
		
		return Camera.Parameters.FLASH_MODE_AUTO;
	}

	/**
	 * Any failure, or a camera that stays null, ends the activity through finishWithCameraError
	 * instead of leaving a half-configured state.
	 */
	private void openCamera(int id)
	{
		camera = null;
		try {
			if (Camera.getNumberOfCameras() > 0) {
				try {
					camera = Camera.open(id);
				} catch(Exception e) {
					// After a failed front open, the back camera is opened only when the front
					// feature is reported. cameraId still records the requested id.
					if (id == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						PackageManager manager = App.sActivity.getPackageManager();
						if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
							camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
					}
				}
			}
			
			if (camera != null) {
				cameraId = id;
				camera.setDisplayOrientation(90);
				
				Camera.Parameters params = camera.getParameters();
				List<String> focusModes = params.getSupportedFocusModes();
				
				Camera.Size pictureSize = null;
				// Picture size, JPEG quality and flash are set only when captureMode is 0. Otherwise
				// pictureSize stays null for CameraPreview.
				if (captureMode == 0) {
					List<Camera.Size> sizes = params.getSupportedPictureSizes();
					List<String> flashModes = params.getSupportedFlashModes();
					
					params.setJpegQuality(jpegQuality);
					if (flashModes != null && flashModes.contains(flashMode))
						params.setFlashMode(flashMode);
					
					//Установлена желаемое разрешение и соотношение сторон
					if ((requestedWidth != 0) && (requestedHeight != 0)) {
						pictureSize = chooseBestSize(sizes);
					} else { //Взять максимально возможное разрешение
						// If sizes is empty or null, max throws, and chooseBestSize returning null
						// makes the next line throw. The outer catch reports either case through
						// finishWithCameraError.
						pictureSize = Collections.max(sizes, new AreaComparator());
					}
					
					params.setPictureSize(pictureSize.width, pictureSize.height);
				}
				// Continuous-picture focus is preferred, then auto. If neither is supported the
				// device default is kept.
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				camera.setParameters(params);
				
				// A new helper is bound to each opened camera. release, finishCapture and
				// prepareRecorder cancel it and set it to null.
				autoFocusTimer = new CameraAutoFocusHelper(camera);
				createCameraPreview(pictureSize);
				setPreviewing(true);
			} else {
				activity.finishWithCameraError("Camera opening error.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			activity.finishWithCameraError(Utils.getStackTraceString(e));
		}
	}
	
	private void createCameraPreview(Camera.Size pictureSize)
	{
		Utils.logDebug(this + ".createCameraPreview()");
		preview = new CameraPreview(activity, camera, pictureSize);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		container.addView(preview, 0, params);
	}
	
	/**
	 * Matches width/height of each size against requestedHeight/requestedWidth. A request of
	 * 1080x1920 therefore has ratio 1.78 and accepts 1920x1080 (1.78) but rejects 1440x1080
	 * (1.33). An exact width-and-height match returns at once. Among sizes within 0.1 of the
	 * ratio, the width closest to requestedWidth wins.
	 */
	private Camera.Size chooseBestSize(List<Camera.Size> sizes)
	{
		if (sizes == null)
			return null;
		
		Camera.Size best = null;
		final double requestedRatio = (double)requestedHeight / requestedWidth;
		double bestWidthDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			if (size.width == requestedWidth && size.height == requestedHeight)
				return size;
			if (Math.abs((double)size.width / size.height - requestedRatio) > 0.1) 
				continue;
			if (Math.abs(size.width - requestedWidth) < bestWidthDiff){
				bestWidthDiff = Math.abs(size.width - requestedWidth);
				best = size;
			}
		}
		// Reached only when no size is within 0.1 of the ratio. bestWidthDiff is then still MAX_VALUE,
		// so the width closest to requestedWidth wins among all sizes. Ties keep the earlier size,
		// and an empty list returns null.
		if (best == null) {
			for (Camera.Size size : sizes) {
				if (Math.abs(size.width - requestedWidth) < bestWidthDiff){
					bestWidthDiff = Math.abs(size.width - requestedWidth);
					best = size;
				}
			}
		}
		
		return best;
	}
	
	/**
	 * Draws the source through matrix into a new bitmap sized to the mapped bounds, optionally
	 * desaturated and stamped. Returns null when allocation fails three times.
	 */
	private static Bitmap renderBitmap(Bitmap bitmap, Matrix matrix, boolean grayscale, String timestamp)
	{
		final int srcWidth = bitmap.getWidth();
		final int srcHeight = bitmap.getHeight();
		final RectF srcRect = new RectF(0, 0, srcWidth, srcHeight);
		
		RectF dstRect = null;
		Bitmap dst = null;
		
		int width = srcWidth;
		int height = srcHeight;
		// Each out-of-memory retry scales the matrix by 0.75, which makes it non-identity, so the
		// next pass recomputes the size. For example, 4000x3000 becomes 3000x2250 and then
		// 2250x1688; a third failure makes i reach 3 and returns null.
		for (int i = 0;;) {
			if (!matrix.isIdentity()) {
				dstRect = new RectF();
				matrix.mapRect(dstRect, srcRect);
				width = Math.round(dstRect.width());
				height = Math.round(dstRect.height());
			}
			try {
				// Grayscale output uses RGB_565, two bytes per pixel with no alpha, since color is
				// discarded anyway.
				dst = Bitmap.createBitmap(width, height, grayscale ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				if (++i > 2)
					return null;
				App.NativeOnLowMemory();
				System.gc();
				matrix.postScale(0.75f, 0.75f);
			}
			if (dst != null)
				break;
		}
		
		dst.setDensity(bitmap.getDensity());
		Canvas canvas = new Canvas(dst);
		Paint paint;
		if (grayscale) {
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);
			paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		} else {
			paint = null;
		}
		if (dstRect != null) {
			// Rotation or flip can map the image to negative coordinates. Translating by the
			// mapped rect's top-left corner moves it back to the bitmap origin.
			canvas.translate(-dstRect.left, -dstRect.top);
			canvas.concat(matrix);
		}
		canvas.drawBitmap(bitmap, 0, 0, paint);
		if (timestamp != null) {
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.YELLOW);
			textPaint.setShadowLayer(1, 1, 1, Color.argb(1, 0xFF, 0x8C, 0));
			// Text scales with the shorter side against a 288-pixel base. With a 1080-pixel short
			// side, scale is 3.75, text size 45 and padding 30.
			float scale = (width < height ? width : height) / 288.0f;
			textPaint.setTextSize((int)(scale * 12 + 0.5f));
			int padding = (int)(scale * 8 + 0.5f);
			StaticLayout staticLayout = new StaticLayout(timestamp, textPaint, canvas.getWidth() - padding * 2,
				Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
			// The transform is cleared so the stamp is placed in output-bitmap coordinates at the
			// bottom-right corner, unrotated.
			canvas.setMatrix(null);
			canvas.translate(width - staticLayout.getWidth() - padding, height - staticLayout.getHeight() - padding);
			staticLayout.draw(canvas);
		}
		
		// Detaches the canvas from the bitmap before the bitmap is returned.
		canvas.setBitmap(null);
		return dst;
	}
	
	private float getDisplayRotation()
	{
		return activity.computeDisplayRotation(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK);
	}
	
	/**
	 * Mirrors for the front camera, or when only a front camera is reported, by scaling x by -1.
	 */
	private CaptureActivity.PhotoParams createPhotoTransform()
	{
		CaptureActivity.PhotoParams params = new CaptureActivity.PhotoParams();
		if (needsTransform) {
    		params.matrix = new Matrix();
    		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ||
    		(!isSpecificDeviceCameraSupported(0) && isSpecificDeviceCameraSupported(1)))
    		{
    			Matrix flipHorizontalMatrix = new Matrix();
    			float src[] = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
    			flipHorizontalMatrix.setValues(src);
    			params.matrix.postConcat(flipHorizontalMatrix);
    			params.mirrored = true;
    		}
    		float rotation = getDisplayRotation();
    		params.rotation = rotation;
    		// The rotation follows any flip, as in the preview. When the resulting matrix is
    		// identity it is set to null, and a null matrix means no geometric transform is applied.
    		params.matrix.postRotate(rotation);
    		if (params.matrix.isIdentity())
    			params.matrix = null;
		}
		return params;
	}

//////////////////////////////////////////////////////////////////////////////////////
// CaptureController implementation

	@Override
	public void initialize(CaptureActivity activity, FrameLayout container, int cameraType,
		int captureMode, int jpegQuality, int requestedWidth, int requestedHeight,
		boolean grayscale, int flashMode, boolean addTimestamp, boolean needsTransform)
	{
		// Only stores settings and resolves the camera id. The camera itself is opened later by
		// onResume.
		this.activity = activity;
		this.container = container;
		this.captureMode = captureMode;
		// JPEG quality is limited to 95 on API 26-28.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
			jpegQuality = Math.min(jpegQuality, 95);
		this.jpegQuality = jpegQuality;
		this.requestedWidth = requestedWidth;
		this.requestedHeight = requestedHeight;
		this.grayscale = grayscale;
		this.flashMode = flashModeName(flashMode);
		this.addTimestamp = addTimestamp;
		this.needsTransform = needsTransform;
		cameraId = findCameraId(cameraType);
	}
	
	@Override
	public boolean isFlashAvailable()
	{
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			// A single supported mode, for example only off, counts as no flash control.
			return flashModes != null && flashModes.size() > 1;
		} else {
			return false;
		}
	}
	
	@Override
	public void setFlashMode(int mode) {
		if (previewing) {
			Camera.Parameters params = camera.getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			// The stored mode changes even when the camera does not support it. Only supported
			// modes are applied to the camera.
			flashMode = flashModeName(mode);
			if (flashModes != null && flashModes.contains(flashMode)) {
				params.setFlashMode(flashMode);
				camera.setParameters(params);
			}
		}
	}
	
	@Override
	public void release() {
		// Hides controls, cancels autofocus, stops and frees the camera, then removes the preview
		// view. Each field is cleared, so a repeat call does nothing further.
		setPreviewing(false);
		
		if (autoFocusTimer != null) {
			autoFocusTimer.cancelAutoFocus();
			autoFocusTimer = null;
		}
		
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (container != null && preview != null) {
			container.removeView(preview);
			preview = null;
		}
	}
	
	@Override
	public boolean canCapture() {
		return previewing;
	}
	
	@Override
	public void switchCamera()
	{
		if (previewing) {
			// Frees the current camera before opening the opposite facing, because the legacy API
			// allows one open instance.
			release();
			openCamera(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
		}
	}
	
	@Override
	public void finishCapture()
	{
		// Switches to one-shot auto focus so the autoFocus callback fires once. onAutoFocus then
		// takes the picture whether or not focusing succeeded.
		if (autoFocusTimer != null) {
			autoFocusTimer.cancelAutoFocus();
			autoFocusTimer = null;
		}
		Camera.Parameters params = camera.getParameters();
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		camera.setParameters(params);
		camera.autoFocus(this);
	}
	
	public void onAutoFocus(boolean success, Camera camera)
	{
		try {
			this.camera.takePicture(null, null, this);
		} catch (RuntimeException e) {
			e.printStackTrace();
			activity.finishWithCameraError(Utils.getStackTraceString(e));
		}
	}
	
	public void onPictureTaken(byte[] data, Camera camera)
	{
		Utils.logDebug(this + ".onPictureTaken()");
		// Preview is stopped after the shot, so a new preview needs a reopen.
		camera.cancelAutoFocus();
		camera.stopPreview();
		if (activity == null)
			return;
		deliverPhoto(activity, data, createPhotoTransform(), grayscale || addTimestamp);
	}

	// Also delivers CameraNewImpl's photos.
	static void deliverPhoto(CaptureActivity activity, byte[] data, CaptureActivity.PhotoParams params, boolean rerender)
	{
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (OutOfMemoryError e) {
			App.NativeOnLowMemory();
			System.gc();
			try {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (OutOfMemoryError e2) {
				activity.finishWithFailure();
				return;
			}
		}
		// Dropping the JPEG bytes here tells savePhoto to re-render from the bitmap. When the
		// bytes are kept, they are written to disk unchanged.
		if (params.matrix != null || rerender) {
			// Dispose source image if transformation is required.
			data = null;
			System.gc();
		}
		activity.onPhotoCaptured(bitmap, params, data);
	}
	
	@Override
	public String processPhoto(Bitmap src, @NonNull CaptureActivity.PhotoParams params, byte[] data)
	{
		return savePhoto(activity, src, params, data, grayscale, addTimestamp, jpegQuality);
	}

	// Also saves CameraNewImpl's photos.
	@SuppressWarnings("resource")
	static String savePhoto(CaptureActivity activity, Bitmap src, CaptureActivity.PhotoParams params, byte[] data,
			boolean grayscale, boolean addTimestamp, int jpegQuality)
	{
		File dst = Utils.createTimestampedCacheFile(CaptureActivity.photoDir, ".jpg");
		FileOutputStream out = null;
		if (dst != null) {
			try {
				out = new FileOutputStream(dst);
				if (data != null) { // No transformations are required. 
					out.write(data);
				} else {
					Bitmap dstBitmap= renderBitmap(src, params.matrix, grayscale, addTimestamp ? activity.getPhotoStampString() : null);
					if (dstBitmap != null) {
						if (!dstBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)) {
							activity.finishWithSaveError("Bitmap to JPEG compressing error.");
							return null;
						}
					} else {
						activity.finishWithFailure();
						return null;
					}
				}
				out.flush();
				return dst.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
				activity.finishWithSaveError(Utils.getStackTraceString(e));
			} finally {
				if (out != null)
					try {
						out.close();
					} catch (IOException ignored) {}
			}
		}
		return null;
	}
	
	@Override
	public void onResume() {
		// The camera is reopened only when none is held, so resuming twice does not open a second
		// instance.
		if (camera == null)
			openCamera(cameraId);
	}
	
	@Override
	public void onPause() {
		release();
	}
	
	/**
	 * Requires an open camera and preview. The preview is stopped and the camera unlocked so
	 * MediaRecorder can take control of it.
	 */
	@Override
	public void prepareRecorder(MediaRecorder recorder) {
		if (autoFocusTimer != null) {
			autoFocusTimer.cancelAutoFocus();
			autoFocusTimer = null;
		}
		
		camera.stopPreview();
		camera.unlock();
	    
	    recorder.setCamera(camera);
	    recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
	    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    	
    	// jpegQuality acts as a video quality selector here: 0 chooses the high profile for the
    	// current facing, and any other value chooses low.
    	if (jpegQuality == 0) {
    		if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
    			recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
    		else
    			recorder.setProfile(CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_HIGH));
    	} else {
    		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
    		// When no default low profile exists, the back camera's low profile is used, forced to
    		// MPEG-4 output at 15 frames per second.
    		if (profile == null) {
    			profile = CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_LOW);
    			profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
    			profile.videoFrameRate = 15;
    		}
    		recorder.setProfile(profile);
    	}
    	recorder.setOrientationHint(activity.computeDisplayRotation(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK));
		recorder.setPreviewDisplay(preview.getHolder().getSurface());
	}
	
	@Override
	public void startRecorder(MediaRecorder recorder) {
		activity.resumeVideoRecording();
	}

	// Orders camera sizes by pixel area.
	static class AreaComparator implements Comparator<Camera.Size>
	{
		@Override
		public int compare(Camera.Size lhs, Camera.Size rhs)
		{
			return Long.signum((long)lhs.width * lhs.height - (long)rhs.width * rhs.height);
		}
	}
}
