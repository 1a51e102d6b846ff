/*
 * Runs one WebRTC PeerConnection against an SFU, with signalling done over REST through
 * MeetingApi. attach stores the meeting code, token and event sink and builds the connection.
 * startPublishing and enableCamera then create local tracks and publish each one as its own
 * send-only transceiver, trading a local offer for the server's answer. Remote tracks requested
 * through queueSubscribe are deduplicated and drained one at a time by pumpQueue; doSubscribe
 * takes negotiationLock, the same lock publishing holds, so only one offer/answer exchange runs at
 * a time. release cancels pending coroutines, disposes capture and connection objects, restores
 * audio and clears all tracking state.
 */
package com.drarevan.app.meeting

import android.content.Context
import android.media.AudioManager
import com.drarevan.app.call.CameraSwitched
import com.drarevan.app.call.PeerObserver
import com.drarevan.app.call.SimpleSdp
import com.drarevan.app.data.MeetingApi
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 会议 SFU 客户端：单条 PeerConnection。
 *  - 推流：每路轨 addTransceiver + createOffer，经 REST publish 协商。
 *  - 订阅远端只走 **REST 协商**：订阅响应是 SFU 生成的 offer/answer。
 *  - 订阅串行排队，与推流协商共用 negotiationLock。
 */
class MeetingManager(private val appContext: Context) {

    /**
     * Callbacks out of the manager: the local preview track, each successful publish with its
     * generated name and kind, each remote track attributed to the anonId being subscribed, and
     * user-facing error text.
     */
    interface Events {
        fun onLocalVideo(track: VideoTrack)
        fun onTrackPublished(trackName: String, kind: String)
        fun onRemoteTrack(fromAnonId: String, track: MediaStreamTrack, stream: MediaStream)
        fun onSfuError(message: String)
    }

    /**
     * Created on first use and shared by the codec factories, the capture helper and eglContext(),
     * so renderers and the encoder use one GL context.
     */
    private val eglBase: EglBase by lazy { EglBase.create() }
    /**
     * Empty until attach; sent with every publish, subscribe and renegotiate call.
     */
    private var code = ""
    private var meetingToken = ""
    private var events: Events? = null
    private var restApi: MeetingApi? = null

    /**
     * First access runs buildFactory, which also performs the global PeerConnectionFactory
     * initialization; release keeps it, so a later attach reuses it.
     */
    private val factory: PeerConnectionFactory by lazy { buildFactory() }
    /**
     * Null until getPc builds it; release disposes it and resets to null, so the next getPc
     * creates a fresh connection.
     */
    private var pc: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var localVideo: VideoTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    /**
     * Recorded by setupAudioRoute and written back by restoreAudioRoute; stays MODE_NORMAL if
     * setupAudioRoute was never called.
     */
    private var prevAudioMode = AudioManager.MODE_NORMAL

    /** true=SFU 不可用，订阅直接短路。 */
    @Volatile var sfuUnavailable = false
    /** 本地已成功推流的轨：trackName -> kind。 */
    private val publishedTracks = ConcurrentHashMap<String, String>()
    /**
     * Returns a copy, so later publishes or release do not change the caller's map.
     */
    fun republishedTracks(): Map<String, String> = publishedTracks.toMap()

    /** 远端订阅请求：先进队列，由 pumpQueue 逐条取出执行 subscribe。 */
    private data class SubscribeReq(val fromAnonId: String, val trackName: String, val kind: String)

    private val subscribeQueue = ArrayDeque<SubscribeReq>()             // 待订阅队列，保证顺序
    @Volatile private var subscribing = false                            // 是否有一条订阅正在协商
    @Volatile private var currentSubscribeFrom: String? = null           // 当前正在协商/已触达 ontrack 的远端，供 onAddTrack 归因

    /**
     * Keys have the form anonId|trackName. A key is added before queuing, so repeats are ignored
     * while a request is queued, in flight or done; only retrySubscribe and release remove keys.
     */
    private val subscribedKeys = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>()) // 已订阅过的 anon|track，防重复 subscribe
    /** 订阅失败后自动重订的重试计数（每流），上限 2 次。 */
    private val subscribeRetries = ConcurrentHashMap<String, Int>()
    /**
     * Mutex is not reentrant, so code holding it must not call publishTrack or doSubscribe.
     */
    private val negotiationLock = Mutex()                                // 防止 setRemoteDescription(offer/answer) 与 publish addTransceiver 并发打架
    /**
     * SupervisorJob keeps one failed subscribe coroutine from cancelling siblings; all pumpQueue
     * work and retry delays run here on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun eglContext(): EglBase.Context = eglBase.eglBaseContext

    /**
     * initialize must run before the builder. The audio module asks for hardware echo cancellation
     * and noise suppression, and the encoder flags enable Intel VP8 and H.264 high profile.
     */
    private fun buildFactory(): PeerConnectionFactory {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions())
        val adm = JavaAudioDeviceModule.builder(appContext).setUseHardwareAcousticEchoCanceler(true).setUseHardwareNoiseSuppressor(true).createAudioDeviceModule()
        return PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /**
     * Builds once and caches via also { pc = it }. Unified Plan is needed for per-track
     * transceivers, and continual gathering keeps collecting candidates after the initial offer.
     */
    private fun getPc(): PeerConnection = pc ?: run {
        val ice = listOf(
            PeerConnection.IceServer.builder(listOf("stun:stun.cloudflare.com:3478")).createIceServer(),
            PeerConnection.IceServer.builder(listOf("stun:stun.l.google.com:19302")).createIceServer()
        )
        val rtc = PeerConnection.RTCConfiguration(ice).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // A null connection becomes an IllegalArgumentException; attach does not catch it.
        requireNotNull(
            factory.createPeerConnection(rtc, object : PeerObserver() {
                // Each incoming track is credited to the anonId whose subscribe is in flight.
                // Tracks arriving when none is set are dropped. If the SFU supplies no stream, a
                // new local stream labelled s_<anonId> is passed instead.
                override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                    val track = receiver?.track() ?: return
                    // 由 pumpQueue 设置的 currentSubscribeFrom 归因（订阅串行保证不串人）。
                    val from = currentSubscribeFrom ?: return
                    val stream = streams?.firstOrNull() ?: factory.createLocalMediaStream("s_$from")
                    events?.onRemoteTrack(from, track, stream)
                }

                // Only FAILED is reported; other states are ignored and no reconnect is attempted.
                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                    if (newState == PeerConnection.PeerConnectionState.FAILED) {
                        events?.onSfuError("会议连接异常,音视频可能已中断")
                    }
                }
            })
        ) { "createPeerConnection 返回 null" }.also { pc = it }
    }

    /**
     * Must precede publishing or subscribing: those paths dereference restApi with !! and send
     * code and token.
     */
    fun attach(code: String, meetingToken: String, events: Events) {
        this.code = code
        this.meetingToken = meetingToken
        this.events = events
        this.restApi = MeetingApi()
        getPc() // 预建 PC
    }

    /** 把音频模式切为通信，并按 video 设定外放/听筒。 */
    fun setupAudioRoute(video: Boolean) {
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Saved before switching so restoreAudioRoute can return to it; call once per session.
        prevAudioMode = am.mode
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        // Video meetings use the loudspeaker, audio-only ones the earpiece.
        am.isSpeakerphoneOn = video
    }

    /** 结束会议时恢复音频模式。 */
    private fun restoreAudioRoute() {
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = prevAudioMode
        // Speaker is forced off whatever it was before setupAudioRoute.
        am.isSpeakerphoneOn = false
    }

    /** 仅静音/取消静音本地麦克风轨，不动音频模式与外放。 */
    fun setMuted(muted: Boolean) {
        // No-op before the audio track exists; the track stays published, so no renegotiation
        // happens.
        localAudio?.setEnabled(!muted)
    }

    /**
     * 切换通话听筒/外放：
     *  - on = 外放（免提）
     *  - off = 听筒
     */
    fun setSpeaker(on: Boolean) {
        (appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn = on
    }

    /**
     * With no capturer the call does nothing and onSwitched is never invoked.
     */
    fun switchCamera(onSwitched: (Boolean) -> Unit) { videoCapturer?.switchCamera(CameraSwitched(onSwitched)) }

    /**
     * 开播：先推音频；withVideo 时再推视频。
     */
    suspend fun startPublishing(withVideo: Boolean) {
        val peer = getPc()
        // 1) 音频：先推，不依赖画面
        publishTrack(peer, createLocalAudioTrack(), "audio")
        // 2) 视频：摄像头不可用时降级为纯音频
        if (withVideo) {
            // runCatching folds both a null result (no camera) and a thrown error into null; the
            // audio already published stays live.
            val videoTrack = runCatching { createLocalVideoTrack() }.getOrNull()
            if (videoTrack == null) {
                events?.onSfuError("无法访问摄像头,已降级为纯音频")
                return
            }
            publishTrack(peer, videoTrack, "video")
            // publishTrack reports its own errors and returns normally, so the preview is emitted
            // even if the video publish failed.
            events?.onLocalVideo(videoTrack)
        }
    }

    /**
     * 打开摄像头：已有本地视频轨时重新采集并启用，否则新建视频轨并推流。
     * @return 当前可用的本地视频轨（供预览绑定）；无摄像头时返回 null
     */
    suspend fun enableCamera(): VideoTrack? {
        // Reuse path: restarts capture stopped by disableCamera (errors ignored) and re-enables
        // the track. Its transceiver still exists, so nothing is republished.
        localVideo?.let { v ->
            runCatching { videoCapturer?.startCapture(1280, 720, 30) }
            v.setEnabled(true)
            events?.onLocalVideo(v)
            return v
        }
        val peer = getPc()
        // Unlike startPublishing, exceptions from camera setup propagate to the caller here.
        val vt = createLocalVideoTrack() ?: return null
        publishTrack(peer, vt, "video")
        events?.onLocalVideo(vt)
        return vt
    }

    /** 关闭本地摄像头（停采集，本地轨标记不可用；不断开 PC）。 */
    fun disableCamera() {
        try { videoCapturer?.stopCapture() } catch (e: Exception) {}
        // The track stays attached to its sender, so enableCamera can resume it without
        // renegotiating.
        localVideo?.setEnabled(false)
    }

    private fun createLocalAudioTrack(): AudioTrack {
        // Each call replaces audioSource with a new source.
        val src = factory.createAudioSource(MediaConstraints()).also { audioSource = it }
        return factory.createAudioTrack("maudio_${UUID.randomUUID()}", src).also { it.setEnabled(true); localAudio = it }
    }

    private fun createLocalVideoTrack(): VideoTrack? {
        val enumerator = Camera2Enumerator(appContext)
        val deviceNames = enumerator.deviceNames
        // Prefers a front camera, falls back to the first device, and returns null when there is
        // none.
        val name = deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: deviceNames.firstOrNull() ?: return null
        val cap = enumerator.createCapturer(name, null) ?: return null
        val helper = SurfaceTextureHelper.create("MeetingCapture", eglBase.eglBaseContext).also { surfaceHelper = it }
        // false marks the source as camera, not screencast.
        val src = factory.createVideoSource(false).also { videoSource = it }
        // initialize must run before startCapture; frames flow into the source through its
        // capturerObserver.
        cap.initialize(helper, appContext, src.capturerObserver)
        // Requests 1280x720 at 30 fps; the camera may pick its nearest supported format.
        cap.startCapture(1280, 720, 30)
        videoCapturer = cap
        return factory.createVideoTrack("mvideo_${UUID.randomUUID()}", src).also { it.setEnabled(true); localVideo = it }
    }

    /**
     * 推单路媒体：addTransceiver(SEND_ONLY) + createOffer，经 publish 提交 offer，
     * 拿到服务端 answer 后 setRemoteDescription。
     */
    private suspend fun publishTrack(pcc: PeerConnection, track: MediaStreamTrack, kind: String) {
        // Keeps the first 12 hex chars of a dashless UUID, e.g. "t_3f2a9c0d1e4b".
        val trackName = "t_" + UUID.randomUUID().toString().replace("-", "").take(12)
        // 从 addTransceiver 到 setRemoteDescription 整段处于 negotiationLock 内；
        // 订阅排队在此锁释放后才开始，避免与订阅协商交错。
        try {
            // Locked before the inner try, so its finally unlocks only a lock that was actually
            // taken.
            negotiationLock.lock()
            try {
                // addTransceiver appends, so the new transceiver lands at this index. E.g. with
                // audio at 0 and one subscribe transceiver at 1, video gets index 2.
                val midIdx = pcc.transceivers.size
                // Stream id "meeting" groups every published track on the SFU side.
                val tr = pcc.addTransceiver(track, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf("meeting")))
                val sender = tr?.sender
                if (kind == "video" && sender != null) {
                    sender.parameters?.let { p ->
                        p.encodings.forEach { it.maxBitrateBps = 1_200_000 }
                        sender.setParameters(p) // 视频码率封顶
                    }
                }
                val offer = pcc.createOfferSuspend(MediaConstraints())
                pcc.setLocalDescriptionSuspend(offer)                 // 不等 ICE 收集完毕，直接提交本地描述
                // A mid exists only after the local description is applied. The fresh list lookup
                // is tried first, then tr.mid; if both are null the throw goes to the rollback
                // path.
                val mid = pcc.transceivers.getOrNull(midIdx)?.mid ?: tr?.mid
                    ?: throw IllegalStateException("找不到该轨的 transceiver mid")
                // Without attach, restApi!! throws here; the catch below rolls back and reports
                // it.
                val answerSdp = restApi!!.publish(code, meetingToken, offer.description, trackName, kind, mid)
                pcc.setRemoteDescriptionSuspend(SessionDescription(SessionDescription.Type.ANSWER, answerSdp))
                // Recorded only after the answer is applied, so failed tracks never appear in
                // republishedTracks.
                publishedTracks[trackName] = kind   // 成功后记入
                events?.onTrackPublished(trackName, kind)
            } catch (e: Exception) {
                // A failed publish must not leave the local offer pending, or later subscribe
                // offers could no longer be applied; rolling back returns the connection to stable.
                runCatching { pcc.setLocalDescriptionSuspend(SessionDescription(SessionDescription.Type.ROLLBACK, "")) }
                // Rethrown after the rollback; the finally unlocks before the outer catch reports.
                throw e
            } finally {
                negotiationLock.unlock()
            }
        } catch (e: Exception) {
            // Errors are not passed to the caller, so startPublishing goes on to video even after
            // a failed audio publish.
            events?.onSfuError(e.message ?: "推流失败")
        }
    }

    /**
     * 订阅远端轨（REST 协商）。多条请求进队列，一条一条地 subscribe，避免并发 offer/answer 打架。
     * 队列项只是请求；真正发送 subscribe + setRemoteDescription(offer/answer) 时再拿 negotiationLock，
     * 这样不会与正在进行的 publish 交错，也保持订阅之间的串行顺序。
     */
    fun queueSubscribe(fromAnonId: String, trackName: String, kind: String) {
        // Nothing is recorded while short-circuited, so the same track can be requested again once
        // the flag clears.
        if (sfuUnavailable) return
        // add returns false for a key already present, dropping duplicates.
        if (!subscribedKeys.add("$fromAnonId|$trackName")) return
        subscribeQueue.addLast(SubscribeReq(fromAnonId, trackName, kind))
        pumpQueue()
    }

    /** 订阅失败时延迟 2.5s 重订，每流最多 2 次。 */
    private fun retrySubscribe(req: SubscribeReq) {
        val key = "${req.fromAnonId}|${req.trackName}"
        // Attempt counter per stream: failures one and two schedule retries, the third gets n = 3
        // and stops, so at most three attempts run. It is not reset on success.
        val n = (subscribeRetries[key] ?: 0) + 1
        if (n > 2) return
        subscribeRetries[key] = n
        // Removing the key lets the delayed queueSubscribe pass the duplicate check.
        subscribedKeys.remove(key)
        // Runs in scope, so release cancels pending retries.
        scope.launch { delay(2500); queueSubscribe(req.fromAnonId, req.trackName, req.kind) }
    }

    /** 若无订阅在进行，取队首执行一条；完成后再取下一条，保证串行。记录当前正在协商的远端，供 onAddTrack 归因。 */
    private fun pumpQueue() {
        // subscribing is set synchronously before launch, so a second call returns here until the
        // finally block runs.
        if (subscribing) return
        val req = subscribeQueue.removeFirstOrNull() ?: return
        subscribing = true
        // Set before launching so onAddTrack fired during setRemoteDescription can credit the
        // track.
        currentSubscribeFrom = req.fromAnonId
        scope.launch {
            try {
                doSubscribe(req)
            } catch (e: Exception) {
                events?.onSfuError(e.message ?: "订阅远端音视频失败")
                retrySubscribe(req)   // 订阅失败：重订(至多2次)
            } finally {
                // Runs on failure too, so one bad request does not stall the queue.
                subscribing = false
                currentSubscribeFrom = null
                pumpQueue() // 本条完成，接着做下一条
            }
        }
    }

    /**
     * The lock spans the REST call and every SDP step, so no publish can change the connection
     * mid-exchange.
     */
    private suspend fun doSubscribe(req: SubscribeReq) {
        negotiationLock.withLock {
            val pcc = getPc()
            val r = restApi!!.subscribe(code, meetingToken, req.fromAnonId, req.trackName)
            // An answer wins when present; a response with neither an answer nor an offer throws
            // below and goes to the retry path.
            if (r.answerSdp != null) {
                // SFU 直答：本地作为接收方 answer
                pcc.setRemoteDescriptionSuspend(SessionDescription(SessionDescription.Type.ANSWER, r.answerSdp))
            } else {
                // SFU 出 offer：本地创建 answer，经 renegotiate 回传给 SFU
                val offerSdp = r.offerSdp ?: throw IllegalStateException("订阅响应格式异常")
                pcc.setRemoteDescriptionSuspend(SessionDescription(SessionDescription.Type.OFFER, offerSdp))
                // Local transceivers for the SFU's new media are created when its offer is
                // applied; the answer accepts them.
                val answer = pcc.createAnswerSuspend(MediaConstraints())
                pcc.setLocalDescriptionSuspend(answer)
                // The answer is applied locally before the SFU receives it.
                restApi!!.renegotiate(code, meetingToken, answer.description)
            }
        }
    }

    fun release() {
        // Cancelling first stops queued retries and running subscribes before the PeerConnection
        // and sources they use are closed and disposed; the scope itself stays usable for a later
        // attach.
        scope.coroutineContext.cancelChildren()
        // Capture is stopped before the capturer is disposed, and the capturer before its source
        // and helper.
        try { videoCapturer?.stopCapture() } catch (e: Exception) {}
        videoCapturer?.dispose()
        videoCapturer = null
        videoSource?.dispose()
        videoSource = null
        surfaceHelper?.dispose()
        surfaceHelper = null
        localVideo = null
        // The connection is closed before dispose; close failures are ignored.
        try { pc?.close() } catch (e: Exception) {}
        pc?.dispose()
        pc = null
        localAudio = null
        audioSource?.dispose(); audioSource = null
        // Audio is restored even if setupAudioRoute was never called, which applies the default
        // MODE_NORMAL.
        restoreAudioRoute()
        subscribeQueue.clear()
        subscribing = false
        currentSubscribeFrom = null
        // Cleared so the same tracks can be subscribed again after a new attach.
        subscribedKeys.clear()
        subscribeRetries.clear()
        publishedTracks.clear()
        // Cleared last, so nothing is reported after release.
        events = null
    }
}

/**
 * Wraps the callback API as a suspend call. The error text falls back to a fixed message when
 * WebRTC gives null. A callback arriving after cancellation is ignored by the continuation.
 */
internal suspend fun PeerConnection.createOfferSuspend(constraints: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        createOffer(object : SimpleSdp() {
            override fun onCreateSuccess(sdp: SessionDescription) { cont.resume(sdp) }
            override fun onCreateFailure(error: String?) { cont.resumeWithException(Exception(error ?: "createOffer 失败")) }
        }, constraints)
    }

/**
 * Same bridge as createOfferSuspend, used by doSubscribe to answer an SFU offer.
 */
internal suspend fun PeerConnection.createAnswerSuspend(constraints: MediaConstraints): SessionDescription =
    suspendCancellableCoroutine { cont ->
        createAnswer(object : SimpleSdp() {
            override fun onCreateSuccess(sdp: SessionDescription) { cont.resume(sdp) }
            override fun onCreateFailure(error: String?) { cont.resumeWithException(Exception(error ?: "createAnswer 失败")) }
        }, constraints)
    }

/**
 * Also carries publishTrack's ROLLBACK description; a failure there is swallowed by its
 * runCatching.
 */
internal suspend fun PeerConnection.setLocalDescriptionSuspend(sdp: SessionDescription) =
    suspendCancellableCoroutine<Unit> { cont ->
        setLocalDescription(object : SimpleSdp() {
            override fun onSetSuccess() { cont.resume(Unit) }
            override fun onSetFailure(error: String?) { cont.resumeWithException(Exception(error ?: "setLocalDescription 失败")) }
        }, sdp)
    }

/**
 * Suspends until WebRTC reports that the answer or offer was applied, or throws its error text.
 */
internal suspend fun PeerConnection.setRemoteDescriptionSuspend(sdp: SessionDescription) =
    suspendCancellableCoroutine<Unit> { cont ->
        setRemoteDescription(object : SimpleSdp() {
            override fun onSetSuccess() { cont.resume(Unit) }
            override fun onSetFailure(error: String?) { cont.resumeWithException(Exception(error ?: "setRemoteDescription 失败")) }
        }, sdp)
    }
