/*
 * Stores the given local video track in the view model's localVideo property.
 */
package com.drarevan.app.meeting

import org.webrtc.VideoTrack

private class OnLocalVideoAction(
    private val model: MeetingViewModel,
    private val track: VideoTrack
) : () -> Unit {
    override fun invoke() { model.localVideo = track }
}
