// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

/** Encoder factories are only passed to PeerConnectionFactory.Builder; nothing is encoded. */
public interface VideoEncoderFactory {}
