// Stand-in for the native WebRTC library (org.webrtc): plain Java, no media engine; see stubs/webrtc.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }
    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);
        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);
        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioTrackError(String errorMessage);
    }

    public static class Builder {
        private final Context context;
        private boolean useHardwareAcousticEchoCanceler;
        private boolean useHardwareNoiseSuppressor;
        private AudioRecordErrorCallback audioRecordErrorCallback;
        private AudioTrackErrorCallback audioTrackErrorCallback;

        Builder(Context context) { this.context = context; }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { useHardwareAcousticEchoCanceler = use; return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { useHardwareNoiseSuppressor = use; return this; }
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback cb) { audioRecordErrorCallback = cb; return this; }
        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback cb) { audioTrackErrorCallback = cb; return this; }

        public AudioDeviceModule createAudioDeviceModule() {
            // Hardware effects are used only where supported, which on the JVM is nowhere.
            return new JavaAudioDeviceModule(context,
                useHardwareAcousticEchoCanceler && isBuiltInAcousticEchoCancelerSupported(),
                useHardwareNoiseSuppressor && isBuiltInNoiseSuppressorSupported(),
                audioRecordErrorCallback, audioTrackErrorCallback);
        }
    }

    /** No audio effects exist on the JVM. */
    public static boolean isBuiltInAcousticEchoCancelerSupported() { return false; }
    /**
     * Always false, unlike Android WebRTC, which asks the device; with the echo check above, both
     * hardware flags on a built module end up false.
     */
    public static boolean isBuiltInNoiseSuppressorSupported() { return false; }

    public static Builder builder(Context context) { return new Builder(context); }

    final Context context;
    final boolean hardwareAcousticEchoCanceler;
    final boolean hardwareNoiseSuppressor;
    final AudioRecordErrorCallback audioRecordErrorCallback;
    final AudioTrackErrorCallback audioTrackErrorCallback;

    /**
     * Only stores its arguments: no audio is recorded or played, and nothing here calls the error
     * callbacks.
     */
    private JavaAudioDeviceModule(Context context, boolean aec, boolean ns,
                                  AudioRecordErrorCallback recordCb, AudioTrackErrorCallback trackCb) {
        this.context = context;
        hardwareAcousticEchoCanceler = aec;
        hardwareNoiseSuppressor = ns;
        audioRecordErrorCallback = recordCb;
        audioTrackErrorCallback = trackCb;
    }
}
