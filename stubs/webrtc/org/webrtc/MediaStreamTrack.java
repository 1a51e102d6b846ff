// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private final String kind;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }

    /**
     * After dispose, this stub still returns id, kind and enabled; the library's track throws
     * IllegalStateException there too.
     */
    public String id() { return id; }
    public String kind() { return kind; }
    public synchronized boolean enabled() { return enabled; }

    public synchronized boolean setEnabled(boolean enable) {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        enabled = enable;
        return true;
    }

    public synchronized void dispose() { disposed = true; }
}
