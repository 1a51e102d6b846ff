package com.drarevan.app.call

import org.webrtc.CameraVideoCapturer

/** CameraSwitchHandler that hands on which way the camera faces after a switch; a failed switch changes nothing. */
class CameraSwitched(private val onDone: (isFrontCamera: Boolean) -> Unit) : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(isFrontCamera: Boolean) = onDone(isFrontCamera)
    override fun onCameraSwitchError(errorDescription: String?) {}
}
