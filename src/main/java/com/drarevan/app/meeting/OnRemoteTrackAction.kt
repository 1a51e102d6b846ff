/*
 * Sorts an incoming remote track into the video tile map or the audio-only set, keyed by the
 * sender's id.
 */
package com.drarevan.app.meeting

import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

private class OnRemoteTrackAction(
    private val track: MediaStreamTrack,
    private val model: MeetingViewModel,
    private val fromAnonId: String
) : () -> Unit {
    override fun invoke() {
        // Video wins: audio then video moves the sender from audio-only into tiles, while video
        // then audio leaves the audio track ignored.
        if (track is VideoTrack) {
            model.remoteVideoTiles[fromAnonId] = track
            model.remoteAudioOnlyIds.remove(fromAnonId)
        } else if (track is AudioTrack &&
            fromAnonId !in model.remoteVideoTiles && fromAnonId !in model.remoteAudioOnlyIds
        ) {
            model.remoteAudioOnlyIds.add(fromAnonId)
        }
    }
}
