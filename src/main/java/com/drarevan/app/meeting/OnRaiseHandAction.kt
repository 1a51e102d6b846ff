/*
 * Shows a raised-hand notice with the sender's display name, but only when this user's role is
 * "host".
 */
package com.drarevan.app.meeting

internal class OnRaiseHandAction(
    private val model: MeetingViewModel,
    private val fromAnonId: String
) : () -> Unit {
    override fun invoke() {
        if (model.role == "host") {
            model.error = "${model.displayNameOf(fromAnonId)} 举手了"
        }
    }
}
