// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
    /** Camera events; the stand-in opens no camera, so it reports none. */
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);
    void startCapture(int width, int height, int framerate);
    void stopCapture();
    void switchCamera(CameraSwitchHandler switchEventsHandler);
    void dispose();
}
