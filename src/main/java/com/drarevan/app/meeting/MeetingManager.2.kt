package com.drarevan.app.meeting

import com.drarevan.app.call.SimpleSdp
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Bridges the callback-based SDP API into a suspend call; failure resumes with an exception
 * carrying the WebRTC error text, or a fixed message when that text is null.
 */
internal suspend fun PeerConnection.createOfferSuspend(constraints: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        createOffer(object : SimpleSdp() {
            override fun onCreateSuccess(sdp: SessionDescription) { cont.resume(sdp) }
            override fun onCreateFailure(error: String?) { cont.resumeWithException(Exception(error ?: "createOffer 失败")) }
        }, constraints)
    }

internal suspend fun PeerConnection.createAnswerSuspend(constraints: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        createAnswer(object : SimpleSdp() {
            override fun onCreateSuccess(sdp: SessionDescription) { cont.resume(sdp) }
            override fun onCreateFailure(error: String?) { cont.resumeWithException(Exception(error ?: "createAnswer 失败")) }
        }, constraints)
    }

/**
 * Completes with Unit once the local description is applied; callers must await it before sending
 * the SDP on, or a failure here would go unnoticed.
 */
internal suspend fun PeerConnection.setLocalDescriptionSuspend(sdp: SessionDescription) =
    suspendCancellableCoroutine<Unit> { cont ->
        setLocalDescription(object : SimpleSdp() {
            override fun onSetSuccess() { cont.resume(Unit) }
            override fun onSetFailure(error: String?) { cont.resumeWithException(Exception(error ?: "setLocalDescription 失败")) }
        }, sdp)
    }

/**
 * Remote descriptions must be applied through this before answering; a failure surfaces as an
 * exception in the awaiting coroutine.
 */
internal suspend fun PeerConnection.setRemoteDescriptionSuspend(sdp: SessionDescription) =
    suspendCancellableCoroutine<Unit> { cont ->
        setRemoteDescription(object : SimpleSdp() {
            override fun onSetSuccess() { cont.resume(Unit) }
            override fun onSetFailure(error: String?) { cont.resumeWithException(Exception(error ?: "setRemoteDescription 失败")) }
        }, sdp)
    }
