/*
 * Acts on a kick only when it names this user, showing a notice and then tearing the meeting down.
 */
package com.drarevan.app.meeting

internal class OnKickedAction(
    private val anonId: String,
    private val model: MeetingViewModel
) : () -> Unit {
    override fun invoke() {
        if (anonId == model.selfAnonId) {
            model.error = "你已被主持人移出会议"
            model.teardown()
        }
    }
}
