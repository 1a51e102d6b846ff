package com.drarevan.app.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** SdpObserver with no-op callbacks; callers override the ones they need. */
open class SimpleSdp : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
