package com.drarevan.app.call

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

/**
 * PeerConnection.Observer with no-op callbacks. onAddTrack and onConnectionChange stay the
 * interface's defaults so subclasses may override them with either nullability.
 */
open class PeerObserver : PeerConnection.Observer {
    override fun onIceCandidate(c: IceCandidate) {}
}
