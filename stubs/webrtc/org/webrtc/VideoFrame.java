// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

/** Type of VideoSink.onFrame only: this stand-in never produces frames. */
public class VideoFrame {
    private VideoFrame() {}
}
