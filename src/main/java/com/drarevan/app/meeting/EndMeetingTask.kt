/*
 * Calls restApi.end only when c and tok are both non-null; any thrown failure is caught and
 * dropped by runCatching.
 */
package com.drarevan.app.meeting

private class EndMeetingTask(
    private val c: String?,
    private val tok: String?,
    private val model: MeetingViewModel
) {
    suspend fun run() {
        c ?: return
        tok ?: return
        runCatching { model.restApi.end(c!!, tok!!) }
    }
}
