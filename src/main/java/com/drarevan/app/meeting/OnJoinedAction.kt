/*
 * Handles a join event: for other participants it shows a notice and resends each republished
 * track over the socket, while the roster refresh is scheduled for every join, this user's own
 * included.
 */
package com.drarevan.app.meeting

internal class OnJoinedAction(
    private val anonId: String,
    private val model: MeetingViewModel
) : () -> Unit {
    override fun invoke() {
        if (anonId != model.selfAnonId) {
            model.error = "有人加入了会议"
            // 有人入会时,主动重发当前已发布的 track,让新人订阅到
            model.meetingManager?.republishedTracks()?.forEach { (name, kind) ->
                model.meetingSocket?.sendTrackPublished(name, kind)
            }
        }
        model.scheduleRosterFetch()
    }
}
