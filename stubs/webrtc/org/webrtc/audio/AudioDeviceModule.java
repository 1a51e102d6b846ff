// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc.audio;

/** Audio device module handed to PeerConnectionFactory.Builder; the stand-in plays and records nothing. */
public interface AudioDeviceModule {}
