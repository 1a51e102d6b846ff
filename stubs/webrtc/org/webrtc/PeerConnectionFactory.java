// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context applicationContext;

        InitializationOptions(Context applicationContext) { this.applicationContext = applicationContext; }

        public static Builder builder(Context applicationContext) { return new Builder(applicationContext); }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) { this.applicationContext = applicationContext; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(applicationContext); }
        }
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        Builder() {}

        /**
         * The audio device module and codec factories are only stored and never used, since no
         * media flows. The library uses them for audio I/O and video coding.
         */
        public Builder setAudioDeviceModule(AudioDeviceModule adm) { audioDeviceModule = adm; return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory f) { videoEncoderFactory = f; return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory f) { videoDecoderFactory = f; return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initializationOptions == null)
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory(audioDeviceModule, videoEncoderFactory, videoDecoderFactory);
        }
    }

    private static volatile InitializationOptions initializationOptions;

    /**
     * This stub only stores the options. The library also loads and initializes its native code
     * here.
     */
    public static void initialize(InitializationOptions options) { initializationOptions = options; }

    public static Builder builder() { return new Builder(); }

    final AudioDeviceModule audioDeviceModule;
    final VideoEncoderFactory videoEncoderFactory;
    final VideoDecoderFactory videoDecoderFactory;
    /** The "signaling thread": every callback of this factory's connections runs here. */
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signaling_thread");
        t.setDaemon(true);
        return t;
    });

    private PeerConnectionFactory(AudioDeviceModule adm, VideoEncoderFactory enc, VideoDecoderFactory dec) {
        audioDeviceModule = adm;
        videoEncoderFactory = enc;
        videoDecoderFactory = dec;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(signalingThread, config, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(constraints); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id, source); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }
    public MediaStream createLocalMediaStream(String label) { return new MediaStream(label); }
}
