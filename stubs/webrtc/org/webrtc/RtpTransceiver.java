// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;

        boolean sends() { return this == SEND_RECV || this == SEND_ONLY; }
        boolean receives() { return this == SEND_RECV || this == RECV_ONLY; }
    }

    public static class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = streamIds;
        }
    }

    final String kind;
    /**
     * Fixed at creation in this stub, whereas the library's transceiver can change direction later
     * through setDirection.
     */
    final RtpTransceiverDirection direction;
    private final RtpSender sender;
    volatile String mid; // null until a description assigns it

    RtpTransceiver(String kind, RtpTransceiverDirection direction, RtpSender sender) {
        this.kind = kind;
        this.direction = direction;
        this.sender = sender != null ? sender : new RtpSender(null, Collections.emptyList());
    }

    public RtpSender getSender() { return sender; }
    public String getMid() { return mid; }
}
