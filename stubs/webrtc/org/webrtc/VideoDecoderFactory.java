// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

/** Decoder factories are only passed to PeerConnectionFactory.Builder; nothing is decoded. */
public interface VideoDecoderFactory {}
