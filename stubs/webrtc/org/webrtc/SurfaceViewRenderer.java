// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A SurfaceView that keeps its render settings; frames never arrive, so nothing is drawn. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    EglBase.Context eglContext;
    RendererCommon.RendererEvents rendererEvents;
    boolean mirror;
    boolean hardwareScaler;
    RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        eglContext = sharedContext;
        rendererEvents = events;
    }

    public void release() {
        eglContext = null;
        rendererEvents = null;
    }

    public void setMirror(boolean mirror) { this.mirror = mirror; }
    public void setEnableHardwareScaler(boolean enabled) { hardwareScaler = enabled; }
    public void setScalingType(RendererCommon.ScalingType scalingType) { this.scalingType = scalingType; }

    @Override public void onFrame(VideoFrame frame) {}
}
