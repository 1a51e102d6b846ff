/*
 * Enables the camera via the manager; a returned track sets cameraOn and starts the call
 * foreground service, anything else sets an error.
 */
package com.drarevan.app.meeting

import com.drarevan.app.call.CallForegroundService

internal class EnableCameraTask(
    private val manager: MeetingManager,
    private val model: MeetingViewModel
) {
    suspend fun run() {
        // A null track and a thrown exception both set an error, but only the thrown case appends
        // its message.
        runCatching { manager.enableCamera() }
            .onSuccess { track ->
                if (track != null) {
                    model.cameraOn = true
                    CallForegroundService.start(
                        model.getApplication(),
                        "会议进行中",
                        true
                    )
                } else {
                    model.error = "无法访问摄像头"
                }
            }
            .onFailure { model.error = "无法访问摄像头:${it.message ?: ""}" }
    }
}
