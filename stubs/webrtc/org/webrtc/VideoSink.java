// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
