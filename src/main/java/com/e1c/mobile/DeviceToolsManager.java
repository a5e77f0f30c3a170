/*
 * Controls the device torch through one of two strategies behind FlashlightController. One is the
 * legacy Camera API, which keeps a camera open with a running preview while the torch is lit; the
 * other is CameraManager.setTorchMode. resolveController picks a strategy on first use and caches
 * it per instance, and both public methods go through it. The constructor stores the newest
 * instance in a static field, so turnOffFlashlight can reach it without a reference; that method
 * does nothing until an instance exists.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import androidx.annotation.Keep;

import java.io.IOException;

public class DeviceToolsManager {

    /**
     * hasFlash reports whether a torch can be used, and setTorch lights or darkens it. Both
     * implementations print failures instead of throwing them.
     */
    public interface FlashlightController {
        boolean hasFlash();

        void setTorch(boolean on);
    }

    /**
     * Null until resolveController first runs; after that it always holds the same controller.
     */
    private FlashlightController controller;
    /**
     * Each construction overwrites this, so turnOffFlashlight acts on the most recently created
     * manager only.
     */
    private static DeviceToolsManager instance;

    @Keep
    public DeviceToolsManager() {
        instance = this;
    }

    private class LegacyCameraFlashlight implements FlashlightController {
        @SuppressWarnings("deprecation")
        private Camera camera;

        @Override
        public boolean hasFlash() {
            return App.sActivity.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setTorch(boolean on) {
            if (on) {
                // A second "on" while the camera is held returns early, so the camera is never
                // opened twice.
                if (camera != null) {
                    return;
                }

                try {
                    // A failed open is printed and leaves camera null, which the check below
                    // handles.
                    camera = Camera.open();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
                // No back camera (null) or one held by another app: the torch stays off.
                if (camera == null) {
                    return;
                }
                Camera.Parameters p = camera.getParameters();
                // A focus mode the camera lacks would make setParameters throw.
                if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                }
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                try {
                    // The preview needs a target surface even though nothing is shown; a
                    // SurfaceTexture bound to texture name 0 serves as that sink so the preview,
                    // and with it the torch, can run.
                    camera.setPreviewTexture(new SurfaceTexture(0));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                camera.startPreview();
                // Samsung devices get an extra autofocus request
                String manufacturer = Build.MANUFACTURER;
                // Both capitalizations are tested because contains is case-sensitive; the empty
                // callback ignores the outcome.
                if (manufacturer.contains("samsung") || manufacturer.contains("Samsung")) {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                        }
                    });
                }
            } else {
                if (camera != null) {
                    // The preview is stopped before release, and camera is set to null so the next
                    // "on" opens the camera again.
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        }
    }

    /**
     * The lint suppression relies on resolveController creating this class only on API 23+, where
     * setTorchMode exists.
     */
    @SuppressLint("NewApi")
    private class Camera2Flashlight implements FlashlightController {
        @Override
        public boolean hasFlash() {
            try {
                CameraManager manager = (CameraManager) App.sActivity
                        .getSystemService(Context.CAMERA_SERVICE);
                if (manager == null) {
                    return false;
                }

                // Probes camera id "0" here, while setTorch uses the first id in getCameraIdList.
                CameraCharacteristics characteristics = manager.getCameraCharacteristics("0");
                // The Boolean result is unboxed; any exception on the way, including an unboxing
                // failure, ends in the catch and reports false.
                return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void setTorch(boolean on) {
            CameraManager manager = (CameraManager) App.sActivity
                    .getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                try {
                    // setTorchMode switches the torch without opening the camera; errors such as
                    // an unavailable camera are printed and ignored.
                    manager.setTorchMode(manager.getCameraIdList()[0], on);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Picks a controller once and caches it. Camera2 is used only on API 23+ and only when
     * CameraNewImpl.isCamera2ApiSupported, called by reflection, returns true; otherwise the
     * legacy camera is used, also when reflection throws.
     */
    private FlashlightController resolveController() {
        if (controller != null) {
            return controller;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Class<?> camera2Helper = Class.forName(
                        "com.e1c.mobile.CameraNewImpl");
                // The method is static, so the receiver passed to invoke is ignored; the Object
                // result is unboxed to boolean.
                boolean camera2 = (boolean)camera2Helper.getDeclaredMethod(
                        "isCamera2ApiSupported").invoke(camera2Helper);

                if (camera2) {
                    controller = new Camera2Flashlight();
                }
            }

            // Reached below API 23 or when the helper returned false.
            if (controller == null)
                controller = new LegacyCameraFlashlight();
        } catch (Exception ex) {
            ex.printStackTrace();
            controller = new LegacyCameraFlashlight();
        }

        return controller;
    }

    /**
     * Resolving here may create a fresh legacy controller whose camera is null, in which case
     * turning off does nothing.
     */
    static void turnOffFlashlight() {
        if (instance != null) {
            instance.resolveController().setTorch(false);
        }
    }

    @Keep
    public boolean flashlightSupported() {
        return resolveController().hasFlash();
    }

    @Keep
    public void turnFlashlightOn(boolean on) {
        FlashlightController controller = resolveController();
        // When hasFlash is false, setTorch is skipped for both on and off.
        if (!controller.hasFlash())
            return;

        controller.setTorch(on);
    }
}
