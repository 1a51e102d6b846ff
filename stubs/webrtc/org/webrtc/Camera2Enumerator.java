// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;
import java.util.List;

/** Lists the cameras of the context's CameraManager; capturers track state but deliver no frames. */
public class Camera2Enumerator {
    private final Context context;
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * For a device name the enumerator does not list, this stub returns null, while the library's
     * Camera2Enumerator hands back a capturer whose constructor throws IllegalArgumentException.
     */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!Arrays.asList(getDeviceNames()).contains(deviceName)) return null;
        return new Capturer(deviceName, eventsHandler);
    }

    private final class Capturer implements CameraVideoCapturer {
        private final CameraEventsHandler eventsHandler;
        private String cameraName;
        private SurfaceTextureHelper surfaceTextureHelper;
        private CapturerObserver observer;
        private boolean capturing;
        private boolean disposed;
        private int width, height, framerate;

        Capturer(String cameraName, CameraEventsHandler eventsHandler) {
            this.cameraName = cameraName;
            this.eventsHandler = eventsHandler;
        }

        @Override public synchronized void initialize(SurfaceTextureHelper helper, Context applicationContext, CapturerObserver capturerObserver) {
            surfaceTextureHelper = helper;
            observer = capturerObserver;
        }

        @Override public synchronized void startCapture(int width, int height, int framerate) {
            if (disposed) throw new IllegalStateException("capturer disposed");
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            capturing = true;
            // Here start is reported as successful at once, on the caller's thread, and no frame
            // ever follows; the library opens the camera asynchronously and then passes each
            // captured frame to the observer.
            observer.onCapturerStarted(true);
        }

        @Override public synchronized void stopCapture() {
            if (!capturing) return;
            capturing = false;
            observer.onCapturerStopped();
        }

        @Override public synchronized void switchCamera(CameraSwitchHandler handler) {
            List<String> names = Arrays.asList(getDeviceNames());
            if (names.size() < 2) {
                if (handler != null) handler.onCameraSwitchError("No camera to switch to");
                return;
            }
            cameraName = names.get((names.indexOf(cameraName) + 1) % names.size());
            if (handler != null) handler.onCameraSwitchDone(isFrontFacing(cameraName));
        }

        @Override public synchronized void dispose() {
            stopCapture();
            disposed = true;
        }
    }
}
