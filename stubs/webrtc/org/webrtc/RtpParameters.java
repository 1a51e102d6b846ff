// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;

        Encoding(Integer maxBitrateBps) { this.maxBitrateBps = maxBitrateBps; }
    }

    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) { this.encodings = encodings; }

    RtpParameters copy() {
        List<Encoding> list = new ArrayList<>();
        for (Encoding e : encodings) list.add(new Encoding(e.maxBitrateBps));
        return new RtpParameters(list);
    }
}
