/*
 * Drops the departed participant from both the video tile map and the audio-only set, then
 * schedules a roster refresh.
 */
package com.drarevan.app.meeting

private class OnLeftAction(
    private val model: MeetingViewModel,
    private val anonId: String
) : () -> Unit {
    override fun invoke() {
        model.remoteVideoTiles.remove(anonId)
        model.remoteAudioOnlyIds.remove(anonId)
        model.scheduleRosterFetch()
    }
}
