// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    final AudioSource source; // null for a remote track

    AudioTrack(String id, AudioSource source) { super(id, AUDIO_TRACK_KIND); this.source = source; }
}
