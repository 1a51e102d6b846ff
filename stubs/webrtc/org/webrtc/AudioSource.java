// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

/**
 * Unlike the library's AudioSource, dispose here only sets a flag; no native source exists to
 * release.
 */
public class AudioSource {
    final MediaConstraints constraints;
    boolean disposed;

    AudioSource(MediaConstraints constraints) { this.constraints = constraints; }

    public void dispose() { disposed = true; }
}
