// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * addSink accepts a null sink, unlike WebRTC, which throws.
 */
public class VideoTrack extends MediaStreamTrack {
    final VideoSource source; // null for a remote track
    final Set<VideoSink> sinks = new CopyOnWriteArraySet<>(); // no frames are produced, so sinks get none

    VideoTrack(String id, VideoSource source) { super(id, VIDEO_TRACK_KIND); this.source = source; }

    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }
}
