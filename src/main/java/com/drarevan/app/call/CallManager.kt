/*
 * Runs one 1v1 WebRTC call on Android and reports every outgoing message and connection change
 * through an Events listener. startCall or acceptCall sets the audio route, builds the
 * PeerConnection, adds local tracks and begins the offer/answer exchange. Later remote signals go
 * to onRemoteSignal, which holds back ICE candidates until a remote description is applied.
 * Connection-state callbacks start stats sampling, run an 8-second disconnect grace timer and emit
 * "connected"/"ended". hangup must be called to release per-call resources and restore audio; the
 * factory and EGL context stay alive for the next call.
 */
package com.drarevan.app.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SoftwareVideoDecoderFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * 1v1 WebRTC 通话管理器。一个实例对应一通活动通话。
 *
 * 职责:
 *  - 懒初始化 PeerConnectionFactory + 一个共享的 EGL 上下文
 *  - 音频: 设备支持时启用 Android 自带硬件回声消除(AEC)+ 噪声抑制(NS)
 *  - 视频:前置 720p@30,码率上限 ~1.2Mbps,换前后摄 / 静音 / 扬声器切换
 *  - SDP offer/answer 与 ICE 候选在远端 description 设定前缓冲,防乱序丢失
 *  - 连接状态变化驱动 UI 与资源回收
 */
class CallManager(private val appContext: Context) {

    /** 信令出口 + 状态回调。 */
    interface Events {
        /** 要经信令服务器转发给对方的一条信令(offer/answer/ice/end) */
        @Throws(JSONException::class)
        fun onSignalOut(signal: JSONObject)
        /** 连接状态变化 */
        fun onState(state: String)   // connected | ended
        /** 对方视频轨到达 */
        fun onRemoteVideo(track: VideoTrack)
        /** 本地视频轨就绪(自拍窗) */
        fun onLocalVideo(track: VideoTrack)
    }

    /**
     * Set at the start of startCall/acceptCall so candidates and local-video callbacks produced
     * during setup reach the listener; nulled by hangup, after which observer callbacks are
     * silently dropped.
     */
    private var events: Events? = null

    /**
     * Becomes true only inside a setRemoteDescription success callback, just before the buffered
     * candidates are drained; hangup resets it so the next call buffers again.
     */
    private var remoteDescSet = false
    /**
     * Doubles as the lock: the check-then-buffer in onRemoteSignal and the drain both synchronize
     * on it, so a candidate can't be buffered after its drain has already run.
     */
    private val pendingRemoteIce = ArrayList<IceCandidate>()

    // ADM 录/播出错时记录原因,供 UI 诊断显示
    @Volatile var lastAudioError: String? = null
        /**
         * Written from audio device module callbacks on audio threads; each new error overwrites
         * the previous one, and hangup does not clear it.
         */
        private set

    // ===== PeerConnectionFactory(跨通话复用)=====
    private val factory: PeerConnectionFactory by lazy {
        // initialize must run before builder(); because this is lazy, it happens on the first
        // call's createPeer and is not repeated for later calls.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions())

        // Android 自带硬件降噪/回声消除,设备支持才启用
        val hwAec = JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported()
        // Each hardware effect is requested only when the device reports support for it; otherwise
        // the flag is false.
        val hwNs = JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported()

        // The error callbacks only record a message for diagnostics; they don't end the call or
        // notify Events.
        val adm = JavaAudioDeviceModule.builder(appContext)
            .setUseHardwareAcousticEchoCanceler(hwAec)
            .setUseHardwareNoiseSuppressor(hwNs)
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(msg: String) { lastAudioError = "录音初始化失败: $msg" }
                override fun onWebRtcAudioRecordStartError(code: JavaAudioDeviceModule.AudioRecordStartErrorCode, msg: String) { lastAudioError = "录音启动失败($code): $msg" }
                override fun onWebRtcAudioRecordError(msg: String) { lastAudioError = "录音出错: $msg" }
            })
            .setAudioTrackErrorCallback(object : JavaAudioDeviceModule.AudioTrackErrorCallback {
                override fun onWebRtcAudioTrackInitError(msg: String) { lastAudioError = "播放初始化失败: $msg" }
                override fun onWebRtcAudioTrackStartError(code: JavaAudioDeviceModule.AudioTrackStartErrorCode, msg: String) { lastAudioError = "播放启动失败($code): $msg" }
                override fun onWebRtcAudioTrackError(msg: String) { lastAudioError = "播放出错: $msg" }
            })
            .createAudioDeviceModule()

        // Creating the encoder factory reads eglBase, so first access to factory also creates the
        // shared EGL context; decoding is software-only.
        return@lazy PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase.eglBaseContext, /* enableIntelVp8Encoder */ true,
                    /* enableH264HighProfile */ true))
            .setVideoDecoderFactory(SoftwareVideoDecoderFactory())
            .createPeerConnectionFactory()
    }

    /**
     * One context shared by the encoder factory, the camera SurfaceTextureHelper and any caller of
     * eglContext().
     */
    private val eglBase: EglBase by lazy { EglBase.create() }
    fun eglContext(): EglBase.Context = eglBase.eglBaseContext

    // ===== 本次通话资源 =====
    private var pc: PeerConnection? = null
    /**
     * Held so setMuted can enable or disable the outgoing audio; nulled in hangup.
     */
    private var localAudio: AudioTrack? = null
    private var localVideo: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    /**
     * Stays null when no camera could be opened, so switchCamera is then a no-op.
     */
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    /**
     * Only filled on API 26+, where it is needed again to abandon focus.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var withVideo: Boolean = false
    // ===== 通话质量 =====

    private val mainHandler = Handler(Looper.getMainLooper())
    /** 每 2 秒采样一次 RTC 统计,供 UI 通话质量行显示 */
    private var statsTicker: Runnable? = null
    /**
     * disconnected 宽限看门狗:Wi-Fi<->蜂窝切换等瞬态抖动会短暂 DISCONNECTED,
     * 但 WebRTC 会自愈回 connected。这里给 8s 容忍:8s 内自愈 -> 静默不吵;
     * 超时仍未恢复才判结束。只认"本次"连接(引用比对),开新一通自动失效。
     */
    private var disconnectWatchdog: Runnable? = null

    /**
     * Saved by setupAudioRoute before switching to communication mode and written back by
     * restoreAudioRoute.
     */
    private var prevAudioMode = AudioManager.MODE_NORMAL

    /**
     * One audio-only snapshot built by the stats ticker; byte and packet counts are the cumulative
     * totals reported by WebRTC stats, not per-interval deltas.
     */
    data class CallStats(
        val sentBytes: Long,
        val recvBytes: Long,
        val packetsSent: Long,
        val packetsRecv: Long,
        val packetsLost: Long,
        val jitterMs: Double,
        /** "host"(P2P) / "srflx"(P2P穿透) / "relay"(TURN中继) */
        val candidateType: String,
        val audioLevel: Double,
    ) {
        val lossPercent: Double
            get() {
                // Loss is measured against received plus lost packets, e.g. 950 received and 50
                // lost gives 50*100/1000 = 5.0%; a zero total returns 0 instead of dividing by
                // zero.
                val total = packetsRecv + packetsLost
                return if (total <= 0L) 0.0 else packetsLost * 100.0 / total
            }

        /** 一句话结论:帮用户快速判断是本机问题还是网络问题 */
        fun verdict(): String = when {
            // Branches are checked in order, so the first match wins: zero sent packets blames the
            // microphone even if loss is also high, and "relay" is reported only when loss is
            // below 5%.
            packetsSent <= 0L -> "本机没有发出音频(麦克风没采到)"
            packetsRecv <= 0L -> "收不到对方音频(媒体单向不通)"
            // At exactly 5.0% loss this branch already applies, e.g. the 950/50 case above reads
            // as 5.0% choppy.
            lossPercent >= 5.0 -> "丢包 ${"%.1f".format(lossPercent)}%,会断续"
            candidateType == "relay" -> "正常(经中继)"
            else -> "正常"
        }
    }

    /** 最近一次采样结果,UI 主动轮询读取(轮询期间会持续刷新) */
    @Volatile var lastStats: CallStats? = null
        /**
         * Written on the stats callback thread; volatile lets the UI thread see the newest
         * snapshot reference.
         */
        private set

    companion object {
        /** 把服务器下发的 ice_servers JSON 映射为 WebRTC 配置 */
        @Throws(JSONException::class)
        fun buildIceServers(arr: JSONArray): List<PeerConnection.IceServer> {
            val out = ArrayList<PeerConnection.IceServer>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val urls = ArrayList<String>()
                // "urls" may be an array of strings or a single string; any other type or a
                // missing key leaves the list empty and the entry is skipped.
                val u = o.opt("urls")
                if (u is JSONArray) { for (j in 0 until u.length()) urls.add(u.getString(j)) }
                else if (u is String) urls.add(u)
                if (urls.isEmpty()) continue
                val b = PeerConnection.IceServer.builder(urls)
                // optString yields an empty string for a missing key, so username and credential
                // are set only when present and non-empty.
                o.optString("username").takeIf { it.isNotEmpty() }?.let { b.setUsername(it) }
                o.optString("credential").takeIf { it.isNotEmpty() }?.let { b.setPassword(it) }
                out.add(b.createIceServer())
            }
            return out
        }
    }

    // ===== 发起方:创建 offer =====

    fun startCall(peerId: Int, video: Boolean, iceServers: List<PeerConnection.IceServer>, events: Events) {
        // Order matters: events must be set before createPeer and addLocalVideo fire callbacks,
        // and the peer must exist before tracks are added to it; peerId is not read.
        this.events = events
        this.withVideo = video
        setupAudioRoute(video)
        createPeer(iceServers)
        addLocalAudio()
        if (video) addLocalVideo()
        // The offer is created after the local tracks are added so its SDP describes them.
        pc?.createOffer(object : SimpleSdp() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // Setting the local description starts ICE gathering; candidates then leave
                // through onIceCandidate as "ice" signals.
                pc?.setLocalDescription(SimpleSdp(), sdp)
                events.onSignalOut(JSONObject()
                    .put("kind", "offer").put("sdp", sdp.description).put("video", video))
            }
        }, mediaConstraints(video))
    }

    // ===== 接收方:接到 offer 后应答 =====

    fun acceptCall(peerId: Int, offerSdp: String, video: Boolean,
                   iceServers: List<PeerConnection.IceServer>, events: Events) {
        // Same setup order as startCall, then the received offer is applied as the remote
        // description.
        this.events = events
        this.withVideo = video
        setupAudioRoute(video)
        createPeer(iceServers)
        addLocalAudio()
        if (video) addLocalVideo()
        pc?.setRemoteDescription(object : SimpleSdp() {
            override fun onSetSuccess() {
                // Flagged before draining so candidates arriving after this point go straight to
                // the peer instead of the buffer.
                remoteDescSet = true
                drainPendingIce()
                // The answer can only be created once the remote offer is in place, hence it is
                // nested in onSetSuccess.
                pc?.createAnswer(object : SimpleSdp() {
                    override fun onCreateSuccess(sdp: SessionDescription) {
                        pc?.setLocalDescription(SimpleSdp(), sdp)
                        events.onSignalOut(JSONObject()
                            .put("kind", "answer").put("sdp", sdp.description))
                    }
                }, mediaConstraints(video))
            }
        }, SessionDescription(SessionDescription.Type.OFFER, offerSdp))
    }

    // ===== 收到对方信令 =====

    @Throws(JSONException::class)
    fun onRemoteSignal(signal: JSONObject) {
        // Only "answer" and "ice" are handled here; "offer", "end", unknown kinds and a missing
        // kind (read as empty string) fall through and are ignored.
        when (signal.optString("kind")) {
            "answer" -> {
                pc?.setRemoteDescription(object : SimpleSdp() {
                    override fun onSetSuccess() { remoteDescSet = true; drainPendingIce() }
                }, SessionDescription(SessionDescription.Type.ANSWER, signal.getString("sdp")))
            }
            "ice" -> {
                val c = signal.getJSONObject("candidate")
                // getString/getInt throw JSONException when a field is missing, which propagates
                // to the caller.
                val cand = IceCandidate(c.getString("sdpMid"), c.getInt("sdpMLineIndex"), c.getString("candidate"))
                // Before the remote description exists, adding a candidate would be premature, so
                // it is queued for drainPendingIce.
                synchronized(pendingRemoteIce) { if (remoteDescSet) pc?.addIceCandidate(cand) else pendingRemoteIce.add(cand) }
            }
        }
    }

    // ===== 控制 =====

    fun setMuted(muted: Boolean) { localAudio?.setEnabled(!muted) }

    /**
     * Overrides the default route chosen in setupAudioRoute; restoreAudioRoute forces the speaker
     * off again at hangup.
     */
    fun setSpeaker(on: Boolean) {
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.isSpeakerphoneOn = on
    }

    /** 切换前后摄;onSwitched 收到切换后是否为前摄(在相机线程上) */
    fun switchCamera(onSwitched: (Boolean) -> Unit) { videoCapturer?.switchCamera(CameraSwitched(onSwitched)) }

    /**
     * 结束通话并回收资源。notifyPeer=true 时给对方发 end。
     * 这里不回调 onState("ended")
     */
    fun hangup(notifyPeer: Boolean) {
        // Timers are cancelled first so no watchdog or stats tick runs against half-released
        // objects.
        disconnectWatchdog?.let { mainHandler.removeCallbacks(it) }
        disconnectWatchdog = null
        stopStatsSampling()
        // The end signal is sent before events is nulled below; with notifyPeer false the peer is
        // not told.
        if (notifyPeer) events?.onSignalOut(JSONObject().put("kind", "end"))
        // Exceptions from stopping capture are swallowed so the rest of the cleanup still runs.
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        videoCapturer?.dispose(); videoCapturer = null
        videoSource?.dispose(); videoSource = null
        surfaceHelper?.dispose(); surfaceHelper = null
        localVideo = null
        // Video resources are released before the peer is closed and disposed; the audio source is
        // disposed only after the peer is gone.
        try { pc?.close() } catch (_: Exception) {}
        pc?.dispose()
        pc = null
        localAudio = null
        audioSource?.dispose(); audioSource = null
        restoreAudioRoute()
        events = null
        // Buffered candidates from this call must not leak into the next one.
        pendingRemoteIce.clear()
        remoteDescSet = false
        withVideo = false
    }

    // ===== 内部 =====

    private fun createPeer(iceServers: List<PeerConnection.IceServer>) {
        // Unified Plan is the SDP mode that matches the per-track addTrack/onAddTrack calls used
        // here.
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // 网络切换(Wi-Fi<->蜂窝)时持续收集新候选,换路更平滑
            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        pc = factory.createPeerConnection(config, object : PeerObserver() {
            override fun onIceCandidate(c: IceCandidate) {
                // Field names match exactly what onRemoteSignal reads back on the other side:
                // sdpMid, sdpMLineIndex, candidate.
                events?.onSignalOut(JSONObject().put("kind", "ice").put("candidate", JSONObject()
                    .put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)
                    .put("candidate", c.sdp)))
            }
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>) {
                val t = receiver?.track()
                // Only remote video is forwarded; remote audio tracks are not passed to Events.
                if (t is VideoTrack) events?.onRemoteVideo(t)
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        // 恢复了:取消掉线宽限(瞬态抖动不吵用户)
                        disconnectWatchdog?.let { mainHandler.removeCallbacks(it) }
                        disconnectWatchdog = null
                        // Called on every CONNECTED, including recovery; startStatsSampling stops
                        // any previous ticker, so ticks don't duplicate.
                        startStatsSampling()
                        events?.onState("connected")
                    }
                    PeerConnection.PeerConnectionState.DISCONNECTED -> {
                        // 瞬态抖动:任其自愈,8s 内回到 connected 就什么都没发生。
                        // 重启 ICE 候选收集,帮它换条路尽快找回来
                        pc?.restartIce()
                        // Only one timer per outage: repeated DISCONNECTED events while armed do
                        // not restart the 8-second window.
                        if (disconnectWatchdog == null) {
                            // Captures the current peer so the timer can tell whether a hangup or
                            // new call replaced it, e.g. a new call started within 8s makes pc !==
                            // epoch and the timer does nothing.
                            val epoch = pc
                            disconnectWatchdog = Runnable {
                                // 只认本次连接:挂断/重连后 pc 已换,不歪杀新通话
                                if (pc !== epoch) return@Runnable
                                // Ends the call only if the same peer is still not CONNECTED when
                                // the 8 seconds expire.
                                if (pc?.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) {
                                    events?.onState("ended")
                                }
                            }
                            // Posted on the main looper, so the check runs on the main thread 8000
                            // ms later unless CONNECTED or hangup removes it.
                            mainHandler.postDelayed(disconnectWatchdog!!, 8000)
                        }
                    }
                    // FAILED and CLOSED end the call immediately, without the grace period.
                    PeerConnection.PeerConnectionState.FAILED,
                    PeerConnection.PeerConnectionState.CLOSED -> {
                        disconnectWatchdog?.let { mainHandler.removeCallbacks(it) }
                        disconnectWatchdog = null
                        events?.onState("ended")
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * 每 2 秒采样一次 RTC 统计,供 UI 显示"丢包/候选类型/能量"用于定位掉线。
     * 统计字段缺失都安全忽略(全程宽松解析)。
     */
    private fun startStatsSampling() {
        // Stops any running ticker first so at most one is ever scheduled.
        stopStatsSampling()
        val tick = object : Runnable {
            override fun run() {
                // getStats is asynchronous; its result is parsed on a WebRTC thread while the next
                // tick is scheduled right away, so ticks are 2s apart regardless of how long stats
                // take.
                pc?.getStats { report ->
                    var sentBytes = 0L; var recvBytes = 0L
                    var packetsSent = 0L; var packetsRecv = 0L; var packetsLost = 0L
                    var jitterMs = 0.0; var audioLevel = 0.0
                    var candidateType = "-"
                    // If several entries match a type, the last one seen overwrites earlier
                    // values; missing fields keep the previous value.
                    for (s in report.statsMap.values) {
                        when (s.type) {
                            "outbound-rtp" -> if (s.members["kind"] == "audio") {
                                sentBytes = (s.members["bytesSent"] as? Number)?.toLong() ?: sentBytes
                                packetsSent = (s.members["packetsSent"] as? Number)?.toLong() ?: packetsSent
                            }
                            "inbound-rtp" -> if (s.members["kind"] == "audio") {
                                recvBytes = (s.members["bytesReceived"] as? Number)?.toLong() ?: recvBytes
                                packetsRecv = (s.members["packetsReceived"] as? Number)?.toLong() ?: packetsRecv
                                packetsLost = (s.members["packetsLost"] as? Number)?.toLong() ?: packetsLost
                                // WebRTC reports jitter in seconds, so 0.012 becomes 12 ms; a
                                // missing jitter resets to 0 rather than keeping the old value.
                                jitterMs = ((s.members["jitter"] as? Number)?.toDouble() ?: 0.0) * 1000
                            }
                            "candidate-pair" -> if (s.members["state"] == "succeeded" &&
                                s.members["nominated"] == true) {
                                // The pair only holds an id, so the local candidate entry is
                                // looked up to read host/srflx/relay; "-" remains if no nominated
                                // succeeded pair exists.
                                val local = report.statsMap[s.members["localCandidateId"] as? String]
                                candidateType = local?.members?.get("candidateType") as? String
                                    ?: candidateType
                            }
                            "media-source" -> if (s.members["kind"] == "audio") {
                                // Standard stats give audioLevel in the range 0 to 1.
                                audioLevel = (s.members["audioLevel"] as? Number)?.toDouble() ?: audioLevel
                            }
                        }
                    }
                    lastStats = CallStats(sentBytes, recvBytes, packetsSent, packetsRecv,
                        packetsLost, jitterMs, candidateType, audioLevel)
                }
                // The ticker reschedules itself indefinitely, even when pc is null; only
                // stopStatsSampling ends it.
                mainHandler.postDelayed(this, 2000)
            }
        }
        statsTicker = tick
        mainHandler.postDelayed(tick, 2000)
    }

    private fun stopStatsSampling() {
        statsTicker?.let { mainHandler.removeCallbacks(it) }
        statsTicker = null
    }

    private fun addLocalAudio() {
        val constraints = MediaConstraints()
        // Empty constraints; echo cancellation and noise suppression come from the audio device
        // module settings instead.
        audioSource = factory.createAudioSource(constraints)
        val track = factory.createAudioTrack("audio0", audioSource)
        track.setEnabled(true)
        localAudio = track
        // Audio and video share the stream id "stream0", so the remote side receives them as one
        // stream.
        pc?.addTrack(track, listOf("stream0"))
    }

    private fun addLocalVideo() {
        // If no camera exists or a capturer can't be created, the method returns quietly and the
        // call continues audio-only with no onLocalVideo callback.
        val enumerator = Camera2Enumerator(appContext)
        // 默认前摄,没有则取第一个摄像头
        val deviceName = enumerator.deviceNames
            .firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull() ?: return
        val capturer = enumerator.createCapturer(deviceName, null) ?: return
        // Capture frames are produced on their own thread using the shared EGL context.
        surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
        val src = factory.createVideoSource(false)
        videoSource = src
        // The capturer must be initialized with the source's observer before startCapture, or
        // frames have nowhere to go.
        capturer.initialize(surfaceHelper, appContext, src.capturerObserver)
        // 1280x720 at 30 fps is a request; the camera picks the closest format it supports.
        capturer.startCapture(1280, 720, 30)
        videoCapturer = capturer
        val track = factory.createVideoTrack("video0", src)
        track.setEnabled(true)
        localVideo = track
        // 码率上限 ~1.2Mbps
        val sender = pc?.addTrack(track, listOf("stream0"))
        // The sender only exists after addTrack; its parameters are a copy, so they are edited and
        // written back to take effect.
        sender?.let { s ->
            val params = s.parameters ?: return@let
            // Every encoding is capped at 1,200,000 bps, i.e. 1.2 Mbps.
            params.encodings.forEach { it.maxBitrateBps = 1_200_000 }
            s.parameters = params
        }
        // Reached only when capture actually started, so the listener receives a live local track.
        events?.onLocalVideo(track)
    }

    /**
     * Called from the setRemoteDescription success callbacks; applies candidates in arrival order,
     * then empties the buffer under the same lock used for buffering.
     */
    private fun drainPendingIce() = synchronized(pendingRemoteIce) {
        for (c in pendingRemoteIce) pc?.addIceCandidate(c)
        pendingRemoteIce.clear()
    }

    /**
     * Used for both offer and answer: audio is always received, video only for video calls.
     */
    private fun mediaConstraints(video: Boolean): MediaConstraints {
        val c = MediaConstraints()
        c.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        c.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (video) "true" else "false"))
        return c
    }

    /**
     * The current mode is saved before being changed so hangup can put it back; focus is requested
     * before entering communication mode.
     */
    private fun setupAudioRoute(video: Boolean) {
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        prevAudioMode = am.mode
        requestAudioFocus(am)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = video  // 视频默认外放,语音默认听筒
    }

    /**
     * API 26+ builds and keeps a focus request object because abandoning requires the same
     * instance; older versions use the deprecated call with no listener.
     */
    private fun requestAudioFocus(am: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(attrs)
                .setAcceptsDelayedFocusGain(false)
                .build()
            am.requestAudioFocus(audioFocusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        }
    }

    /**
     * Restores the saved mode, always turns the speaker off regardless of its state before the
     * call, and releases focus by the same API branch that took it.
     */
    private fun restoreAudioRoute() {
        val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = prevAudioMode
        am.isSpeakerphoneOn = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
        } else {
            @Suppress("DEPRECATION") am.abandonAudioFocus(null)
        }
    }
}
