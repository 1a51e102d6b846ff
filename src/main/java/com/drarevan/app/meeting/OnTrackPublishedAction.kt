/*
 * When another participant announces a published track, queues a subscription to it on the meeting
 * manager, and skips this user's own announcements.
 */
package com.drarevan.app.meeting

internal class OnTrackPublishedAction(
    private val fromAnonId: String,
    private val model: MeetingViewModel,
    private val trackName: String,
    private val kind: String
) : () -> Unit {
    override fun invoke() {
        if (fromAnonId != model.selfAnonId) {
            model.meetingManager?.queueSubscribe(fromAnonId, trackName, kind)
        }
    }
}
