/*
 * Calls restApi.leave only when c and tok are both non-null; any thrown failure is caught and
 * dropped by runCatching.
 */
package com.drarevan.app.meeting

private class LeaveTask(
    private val c: String?,
    private val tok: String?,
    private val model: MeetingViewModel
) {
    suspend fun run() {
        c ?: return
        tok ?: return
        runCatching { model.restApi.leave(c!!, tok!!) }
    }
}
