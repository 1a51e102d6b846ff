/*
 * Copies an SFU error message into both sfuError and the general error field.
 */
package com.drarevan.app.meeting

internal class OnSfuErrorAction(
    private val model: MeetingViewModel,
    private val message: String
) : () -> Unit {
    override fun invoke() { model.sfuError = message; model.error = message }
}
