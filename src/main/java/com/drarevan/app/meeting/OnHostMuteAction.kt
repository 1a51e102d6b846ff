/*
 * Handles a host mute aimed at everyone ("all") or at this user: it mutes the mic only if it is
 * still live, and shows the notice either way.
 */
package com.drarevan.app.meeting

internal class OnHostMuteAction(
    private val anonId: String,
    private val model: MeetingViewModel
) : () -> Unit {
    override fun invoke() {
        if (anonId == "all" || anonId == model.selfAnonId) {
            if (!model.micMuted) {
                model.micMuted = true
                model.meetingManager?.setMuted(true)
            }
            model.error = "主持人已将你静音"
        }
    }
}
