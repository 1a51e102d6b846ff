// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Negotiates in the SDP text agreed for the stand-ins (one m-section per transceiver, unified
 * plan); no transport: both descriptions set means CONNECTED. Callbacks run on the factory's
 * signaling thread.
 */
public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }

            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        default void onConnectionChange(PeerConnectionState newState) {}
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    /** One m-section of the agreed SDP text. */
    private static final class Section {
        String kind, mid, dir = "sendrecv", streamId, trackId;
    }

    private final Executor signaling;
    /**
     * Stored but never read, so ICE servers and the gathering policy change nothing here; the
     * library uses them to gather candidates.
     */
    private final RTCConfiguration config;
    private final Observer observer;
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final int port = ThreadLocalRandom.current().nextInt(10000, 60000);
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private final List<MediaStreamTrack> remoteTracks = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Executor signaling, RTCConfiguration config, Observer observer) {
        this.signaling = signaling;
        this.config = config;
        this.observer = observer;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds);
        transceivers.add(new RtpTransceiver(track.kind(), RtpTransceiver.RtpTransceiverDirection.SEND_RECV, sender));
        return sender;
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = new RtpTransceiver(track.kind(), init.direction, new RtpSender(track, init.streamIds));
        transceivers.add(t);
        return t;
    }

    public synchronized List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    public synchronized PeerConnectionState connectionState() { return state; }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state == PeerConnectionState.CLOSED) { post(() -> sdpObserver.onCreateFailure("PeerConnection is closed")); return; }
        // Legacy OfferToReceive* constraints add a receive-only transceiver for a kind not offered yet.
        for (String kind : new String[] {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
            String key = "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
            if ("true".equals(constraints.get(key)) && transceivers.stream().noneMatch(t -> t.kind.equals(kind)))
                transceivers.add(new RtpTransceiver(kind, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, null));
        }
        Set<String> used = new HashSet<>();
        for (RtpTransceiver t : transceivers) if (t.mid != null) used.add(t.mid);
        List<Section> sections = new ArrayList<>();
        int next = 0;
        for (RtpTransceiver t : transceivers) {
            String mid = t.mid;
            if (mid == null) {
                while (used.contains(String.valueOf(next))) next++;
                mid = String.valueOf(next);
                used.add(mid);
            }
            sections.add(section(t, mid, t.direction.sends(), t.direction.receives()));
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, write(sections));
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state == PeerConnectionState.CLOSED) { post(() -> sdpObserver.onCreateFailure("PeerConnection is closed")); return; }
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            post(() -> sdpObserver.onCreateFailure("createAnswer needs a remote offer"));
            return;
        }
        List<Section> sections = new ArrayList<>();
        for (Section r : parse(remoteDescription.description)) {
            RtpTransceiver t = byMid(r.mid, r.kind);
            boolean send = t.direction.sends() && t.getSender().track != null && receives(r.dir);
            boolean recv = t.direction.receives() && sends(r.dir);
            sections.add(section(t, r.mid, send, recv));
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, write(sections));
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // The stand-in keeps no signalling state, so a rollback has no pending offer to undo.
        if (sdp != null && sdp.type == SessionDescription.Type.ROLLBACK && state != PeerConnectionState.CLOSED) { post(sdpObserver::onSetSuccess); return; }
        // No signalling state is checked. This stub accepts an answer with no remote offer, or a
        // description it did not create, where the library fails the set with a wrong-state error.
        String error = check(sdp);
        if (error != null) { post(() -> sdpObserver.onSetFailure(error)); return; }
        List<Section> sections = parse(sdp.description);
        // An offer lists the transceivers in order; this is where they get their mids.
        if (sdp.type == SessionDescription.Type.OFFER)
            for (int i = 0; i < sections.size() && i < transceivers.size(); i++)
                if (transceivers.get(i).mid == null) transceivers.get(i).mid = sections.get(i).mid;
        localDescription = sdp;
        post(sdpObserver::onSetSuccess);
        // Each m-section gets one fixed loopback host candidate, posted at once. The library
        // gathers real candidates from the device's interfaces and the configured ICE servers, and
        // reports them as they are found.
        for (int i = 0; i < sections.size(); i++) {
            IceCandidate c = new IceCandidate(sections.get(i).mid, i,
                "candidate:" + (localCandidates.size() + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host");
            localCandidates.add(c);
            post(() -> observer.onIceCandidate(c));
        }
        connectIfNegotiated();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = check(sdp);
        if (error != null) { post(() -> sdpObserver.onSetFailure(error)); return; }
        for (Section s : parse(sdp.description)) {
            // A remote offer associates its m-sections with transceivers (created if missing).
            if (sdp.type == SessionDescription.Type.OFFER) byMid(s.mid, s.kind);
            if (s.trackId == null || !sends(s.dir) || !remoteTrackIds.add(s.trackId)) continue;
            MediaStreamTrack track;
            if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(s.kind)) track = new AudioTrack(s.trackId, null);
            else if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(s.kind)) track = new VideoTrack(s.trackId, null);
            else continue;
            remoteTracks.add(track);
            RtpReceiver receiver = new RtpReceiver(track);
            MediaStream stream = remoteStreams.computeIfAbsent(s.streamId, MediaStream::new);
            post(() -> observer.onAddTrack(receiver, new MediaStream[] {stream}));
        }
        remoteDescription = sdp;
        post(sdpObserver::onSetSuccess);
        connectIfNegotiated();
    }

    /**
     * This stub always returns true and only records the candidate, which getStats then lists. The
     * library returns false when the candidate cannot be applied, for example before any remote
     * description is set.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        return true;
    }

    /** Nothing to restart: the stand-in has no transport that could drop. */
    public void restartIce() {}

    public synchronized void close() {
        if (state == PeerConnectionState.CLOSED) return;
        state = PeerConnectionState.CLOSED;
        post(() -> observer.onConnectionChange(PeerConnectionState.CLOSED));
    }

    /** Closes the connection; the stand-in holds no native object to free. */
    public synchronized void dispose() { close(); }

    public synchronized void getStats(RTCStatsCollectorCallback callback) {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> map = new LinkedHashMap<>();
        for (RtpTransceiver t : transceivers) {
            MediaStreamTrack track = t.getSender().track;
            if (track == null || !t.direction.sends()) continue;
            // Byte and packet counters are fixed at zero because nothing is sent or received. The
            // library reports real counts and further stat types such as transport and codec.
            stats(map, now, "outbound-rtp", "OT" + track.id(), "kind", track.kind(), "mid", t.mid,
                "bytesSent", 0L, "packetsSent", 0L);
        }
        for (MediaStreamTrack track : remoteTracks)
            stats(map, now, "inbound-rtp", "IT" + track.id(), "kind", track.kind(), "trackIdentifier", track.id(),
                "bytesReceived", 0L, "packetsReceived", 0L, "packetsLost", 0, "jitter", 0.0);
        for (int i = 0; i < localCandidates.size(); i++)
            candidateStats(map, now, "local-candidate", "L" + i, localCandidates.get(i));
        for (int i = 0; i < remoteCandidates.size(); i++)
            candidateStats(map, now, "remote-candidate", "R" + i, remoteCandidates.get(i));
        // The single pair is reported as succeeded once both descriptions are set. No connectivity
        // check ever ran, unlike in the library.
        if (state == PeerConnectionState.CONNECTED && !localCandidates.isEmpty())
            stats(map, now, "candidate-pair", "CP", "state", "succeeded", "nominated", true,
                "localCandidateId", "L0", "remoteCandidateId", remoteCandidates.isEmpty() ? null : "R0");
        RTCStatsReport report = new RTCStatsReport(now, Collections.unmodifiableMap(map));
        post(() -> callback.onStatsDelivered(report));
    }

    // ---- internals ----

    private void post(Runnable r) { signaling.execute(r); }

    private String check(SessionDescription sdp) {
        if (state == PeerConnectionState.CLOSED) return "PeerConnection is closed";
        // Only the "v=0" prefix is checked. The library parses the whole description and rejects
        // malformed or incomplete ones.
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) return "Invalid SDP";
        return null;
    }

    private void connectIfNegotiated() {
        if (state != PeerConnectionState.NEW || localDescription == null || remoteDescription == null) return;
        // The state jumps from NEW straight to CONNECTED as soon as both descriptions are set. It
        // skips CONNECTING and any ICE or DTLS exchange, which the library needs before it reports
        // CONNECTED.
        state = PeerConnectionState.CONNECTED;
        post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
    }

    /** Transceiver for a remote m-section: same mid, else an unassociated one of that kind, else a new receive-only one. */
    private RtpTransceiver byMid(String mid, String kind) {
        for (RtpTransceiver t : transceivers) if (mid.equals(t.mid) && t.kind.equals(kind)) return t;
        for (RtpTransceiver t : transceivers) if (t.mid == null && t.kind.equals(kind)) { t.mid = mid; return t; }
        RtpTransceiver t = new RtpTransceiver(kind, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, null);
        t.mid = mid;
        transceivers.add(t);
        return t;
    }

    private static Section section(RtpTransceiver t, String mid, boolean send, boolean recv) {
        Section s = new Section();
        s.kind = t.kind;
        s.mid = mid;
        s.dir = send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
        RtpSender sender = t.getSender();
        if (send && sender.track != null) {
            s.streamId = sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0);
            s.trackId = sender.track.id();
        }
        return s;
    }

    private static boolean sends(String dir) { return dir.equals("sendrecv") || dir.equals("sendonly"); }
    private static boolean receives(String dir) { return dir.equals("sendrecv") || dir.equals("recvonly"); }

    private String write(List<Section> sections) {
        // The text carries no ICE credentials, fingerprint or codec lines, so only another
        // instance of this stub reads it as intended.
        List<String> lines = new ArrayList<>(List.of("v=0", "o=- " + sessionId + " 2 IN IP4 127.0.0.1", "s=-", "t=0 0"));
        for (Section s : sections) {
            lines.add("m=" + s.kind + " 9 UDP/TLS/RTP/SAVPF 96");
            lines.add("a=mid:" + s.mid);
            lines.add("a=" + s.dir);
            if (s.trackId != null) lines.add("a=msid:" + s.streamId + " " + s.trackId);
        }
        return String.join("\r\n", lines);
    }

    private static List<Section> parse(String sdp) {
        List<Section> out = new ArrayList<>();
        Section cur = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                cur = new Section();
                cur.kind = line.substring(2).split(" ")[0];
                cur.mid = String.valueOf(out.size());
                out.add(cur);
            } else if (cur == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                cur.mid = line.substring(6).trim();
            } else if (line.startsWith("a=msid:")) {
                String[] p = line.substring(7).trim().split(" ");
                cur.streamId = p[0];
                cur.trackId = p.length > 1 ? p[1] : null;
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)\\s*")) {
                cur.dir = line.substring(2).trim();
            }
        }
        return out;
    }

    private static void stats(Map<String, RTCStats> map, long now, String type, String id, Object... kv) {
        Map<String, Object> members = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) members.put((String) kv[i], kv[i + 1]);
        map.put(id, new RTCStats(now, type, id, Collections.unmodifiableMap(members)));
    }

    private static void candidateStats(Map<String, RTCStats> map, long now, String type, String id, IceCandidate c) {
        // "candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type> ..."
        String[] p = c.sdp.split(" ");
        int typ = List.of(p).indexOf("typ");
        stats(map, now, type, id, "protocol", p.length > 2 ? p[2] : null, "address", p.length > 4 ? p[4] : null,
            "port", p.length > 5 && p[5].matches("\\d{1,5}") ? Integer.valueOf(p[5]) : null,
            "candidateType", typ >= 0 && typ + 1 < p.length ? p[typ + 1] : null);
    }
}
