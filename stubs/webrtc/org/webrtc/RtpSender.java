// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    final MediaStreamTrack track;
    final List<String> streamIds;
    private RtpParameters parameters;

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = new ArrayList<>(streamIds);
        List<RtpParameters.Encoding> one = new ArrayList<>();
        one.add(new RtpParameters.Encoding(null));
        this.parameters = new RtpParameters(one);
    }

    /** A copy; changes take effect through setParameters. */
    public synchronized RtpParameters getParameters() { return parameters.copy(); }

    /**
     * Always true; the library returns false for rejected parameters.
     */
    public synchronized boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters.copy();
        return true;
    }

    public MediaStreamTrack track() { return track; }
}
