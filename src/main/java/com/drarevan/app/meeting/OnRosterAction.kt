/*
 * Responds to a roster event by scheduling a roster fetch on the view model.
 */
package com.drarevan.app.meeting

private class OnRosterAction(
    private val model: MeetingViewModel
) : () -> Unit {
    override fun invoke() { model.scheduleRosterFetch() }
}
