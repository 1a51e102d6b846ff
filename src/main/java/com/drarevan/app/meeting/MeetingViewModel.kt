/*
 * Drives a group video meeting from lobby to room and back, holding all meeting state as Compose
 * snapshot state for the UI to read. Create and join requests go through the REST client, and
 * doJoin then builds a media manager and a signalling socket and wires both to listener objects.
 * Their callbacks reach Compose state only through onMain. Local media is published only when the
 * join reply allows it. Membership changes trigger a debounced roster fetch, and every exit path,
 * including a failure after entering the room, ends in teardown, which restores lobby defaults.
 */
package com.drarevan.app.meeting

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drarevan.app.call.CallForegroundService
import com.drarevan.app.data.ApiException
import com.drarevan.app.data.MeetingApi
import com.drarevan.app.data.MeetingDetailResult
import com.drarevan.app.data.MeetingHistoryItem
import com.drarevan.app.data.MeetingParticipant
import com.drarevan.app.data.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

/**
 * 群视频会议状态与业务编排 ViewModel。
 *
 * 职责:
 *  - REST(经 [MeetingApi]):创建/加入/删除/提升/禁麦/踢人/名册/历史。
 *  - WebSocket 信令([MeetingSocket]):加入事件流、举手/全员静音/踢人/关闭广播、发布 track。
 *  - WebRTC 媒体([MeetingManager]):发布本地媒体、监听远端 track。
 *
 * 三处核心约束:
 *  1. 观众不走 WHIP —— [doJoin] 仅对 host/panelist 调 startPublishing,viewer 只收 WS 事件。
 *  2. sfu_error 整会前端降级:join 返回非空 sfuError 即不发布本地媒体。
 *  3. 线程切换:SFU/WebSocket 回调发生在非主线程 → 切回 Main 写 Compose 状态(setValue 必须主线程)。
 */
class MeetingViewModel(app: Application) : AndroidViewModel(app) {

    // ── 核心 UI 状态 ─────────────────────────────────────────────────────────────
    var stage by mutableStateOf(MeetingStage.LOBBY); private set
    /**
     * True only while a create or join coroutine runs; the finally blocks clear it on success and
     * on failure alike.
     */
    var loading by mutableStateOf(false); private set
    /**
     * Publicly settable so the UI can dismiss a shown message; operations write their failure text
     * here instead of throwing.
     */
    var error by mutableStateOf<String?>(null)

    /**
     * Together with meetingToken this gates every host action and roster fetch: if either is null,
     * those methods return before sending a request.
     */
    var code by mutableStateOf<String?>(null)            // 会议号
        private set
    /**
     * Starts as viewer and goes back to viewer in teardown, so the publish gate in doJoin stays
     * closed until a join reply says otherwise.
     */
    var role by mutableStateOf("viewer")                // viewer/panelist/host
        private set
    /**
     * Empty outside a room; isSelf and onKicked compare incoming ids against it.
     */
    internal var selfAnonId = ""
    // sfu_error 非空 → 不发布本地媒体(constraint #2)。
    var sfuError by mutableStateOf<String?>(null)
        internal set
    /**
     * Replaced wholesale on each successful fetch (clear, then addAll) rather than merged.
     */
    val roster = mutableStateListOf<MeetingParticipant>()

    // 视频瓦片:anonId → 远端视频轨道
    val remoteVideoTiles = mutableStateMapOf<String, VideoTrack>()
    // 仅音频态(只开麦无视频)的远端 anonId 集合,渲染头像占位。
    val remoteAudioOnlyIds = mutableStateListOf<String>()
    var localVideo by mutableStateOf<VideoTrack?>(null)
        internal set
    var micMuted by mutableStateOf(false)
        internal set
    /**
     * Becomes true on join only after the publish gate passes; viewers keep the default route.
     */
    var speakerOn by mutableStateOf(false)
        private set
    // 摄像头已开启标志(Compose 观察用)。
    var cameraOn by mutableStateOf(false)
        internal set
    // 正在用前置摄像头(本机画面只在前摄时镜像)。
    var usingFrontCamera by mutableStateOf(true)
        private set
    var handRaised by mutableStateOf(false)            // 我的举手态
        private set

    val history = mutableStateListOf<MeetingHistoryItem>()
    var historyLoading by mutableStateOf(false); private set
    var historyDetail by mutableStateOf<MeetingDetailResult?>(null)

    // ── 业务依赖 ──────────────────────────────────────────────────────────────────
    private val tokenStore = TokenStore(app)
    internal val restApi: MeetingApi = MeetingApi()
    internal var meetingManager: MeetingManager? = null
    internal var meetingSocket: MeetingSocket? = null
    private var meetingToken: String? = null
    /**
     * Holds the pending debounced fetch so the next request can cancel it.
     */
    private var rosterJob: Job? = null

    /** EGL 上下文,供 [org.webrtc.SurfaceViewRenderer.init];会议未就绪时为 null。 */
    fun eglContext() = meetingManager?.eglContext()

    fun isSelf(anonId: String) = anonId == selfAnonId

    /**
     * Uses the same placeholder that doJoin substitutes for a blank name, so a participant missing
     * from the roster shows it until the next fetch lands.
     */
    fun displayNameOf(anonId: String): String =
        roster.firstOrNull { it.anonId == anonId }?.displayName ?: "匿名用户"

    // ── WebSocket 事件监听(信令控制面) ────────────────────────────────────────
    private val socketListener = object : MeetingSocket.Listener {
        // The online id list is not used; the event only triggers a REST fetch, because that reply
        // carries display names and roles.
        override fun onRoster(online: List<String>) {
            onMain {
                // WS 推来的在线清单:重拉 REST 名册补齐显示名 + 角色。
                scheduleRosterFetch()
            }
        }

        override fun onJoined(anonId: String) {
            onMain {
                OnJoinedAction(anonId, this@MeetingViewModel)()
            }
        }

        // Both the tile and the audio-only placeholder are dropped, so no renderer stays bound to
        // a departed peer.
        override fun onLeft(anonId: String) {
            onMain {
                remoteVideoTiles.remove(anonId)
                remoteAudioOnlyIds.remove(anonId)
                scheduleRosterFetch()
            }
        }

        // The action object is passed as the block itself, so it is invoked once on the main
        // thread.
        override fun onTrackPublished(fromAnonId: String, trackName: String, kind: String) {
            // 远端发布 track 通知。
            onMain(OnTrackPublishedAction(fromAnonId, this@MeetingViewModel, trackName, kind))
        }

        override fun onRaiseHand(fromAnonId: String) {
            onMain(OnRaiseHandAction(this@MeetingViewModel, fromAnonId))
        }

        override fun onHostMute(anonId: String) {
            onMain {
                OnHostMuteAction(anonId, this@MeetingViewModel)()
            }
        }

        // Only a kick aimed at this device runs the kicked action; a kick of anyone else is
        // handled exactly like onLeft.
        override fun onKicked(anonId: String) {
            onMain {
                if (anonId == selfAnonId) {
                    OnKickedAction(anonId, this@MeetingViewModel)()
                } else {
                    remoteVideoTiles.remove(anonId)
                    remoteAudioOnlyIds.remove(anonId)
                    scheduleRosterFetch()
                }
            }
        }

        override fun onClosed(reason: String) {
        }
    }

    // ── 媒体回调(SFU 数据面) ────────────────────────────────────────────────────
    private val meetingEvents = object : MeetingManager.Events {
        override fun onLocalVideo(track: VideoTrack) {
            onMain { localVideo = track }
        }

        // Example: peer "a" sends audio first and is added to the audio-only list; then video
        // arrives, the tile is set, and "a" leaves that list. If video comes first, the later
        // audio is ignored, and a repeated audio track never adds a duplicate id.
        override fun onRemoteTrack(fromAnonId: String, track: MediaStreamTrack, stream: MediaStream) {
            // 远端轨道:视频轨登记视频瓦片并清掉"仅音频"标记,音频轨在无视频时登记占位。
            onMain {
                when (track) {
                    is VideoTrack -> {
                        remoteVideoTiles[fromAnonId] = track
                        remoteAudioOnlyIds.remove(fromAnonId)
                    }
                    is AudioTrack -> {
                        if (fromAnonId !in remoteVideoTiles) {
                            if (fromAnonId !in remoteAudioOnlyIds) remoteAudioOnlyIds.add(fromAnonId)
                        }
                    }
                    else -> {}
                }
            }
        }

        // This runs on the callback thread without onMain because it touches only the socket, not
        // Compose state; if it fires before doJoin assigns meetingSocket, nothing is sent.
        override fun onTrackPublished(trackName: String, kind: String) {
            // 本端轨发布就绪:经 WS 上报。
            meetingSocket?.sendTrackPublished(trackName, kind)
        }

        override fun onSfuError(message: String) {
            // 媒体报错:记录 sfuError(constraint #2)。
            onMain(OnSfuErrorAction(this@MeetingViewModel, message))
        }
    }

    // ── 公开操作 ─────────────────────────────────────────────────────────────────

    /** 创建会议并加入(token 由 TokenStore 注入,调用方传显示名)。 */
    fun createAndJoin(title: String, displayName: String) {
        // viewModelScope dispatches on Main.immediate, so the stage becomes JOINING before launch
        // returns, and a second tap is rejected by this check.
        if (stage != MeetingStage.LOBBY) return
        viewModelScope.launch {
            loading = true
            error = null
            stage = MeetingStage.JOINING
            try {
                // A missing token is raised as ApiException so its message reaches the user
                // through the first catch.
                val token = tokenStore.token ?: throw ApiException("登录后才能创建会议")
                val created = restApi.createMeeting(title.ifBlank { "信枢 会议" }, token)
                doJoin(created.code, displayName, created.hostClaimToken)
            } catch (e: ApiException) {
                error = e.message
                // Teardown is needed only if doJoin got as far as IN_ROOM; before that, no
                // manager, socket or service exists.
                if (stage == MeetingStage.IN_ROOM) teardown()
                stage = MeetingStage.LOBBY
            } catch (e: Exception) {
                error = "创建会议失败,请稍后重试"
                if (stage == MeetingStage.IN_ROOM) teardown()
                stage = MeetingStage.LOBBY
            } finally {
                loading = false
            }
        }
    }

    /** 按会议号加入。 */
    fun joinExisting(codeInput: String, displayName: String) {
        if (stage != MeetingStage.LOBBY) return
        // Surrounding whitespace is trimmed, so whitespace-only input is rejected here without any
        // network call.
        val c = codeInput.trim()
        if (c.isEmpty()) {
            error = "请输入会议号"
            return
        }
        viewModelScope.launch {
            loading = true
            error = null
            stage = MeetingStage.JOINING
            try {
                doJoin(c, displayName, hostClaimToken = null)
            } catch (e: ApiException) {
                error = e.message
                if (stage == MeetingStage.IN_ROOM) teardown()
                stage = MeetingStage.LOBBY
            } catch (e: Exception) {
                error = "加入会议失败,请检查会议号"
                if (stage == MeetingStage.IN_ROOM) teardown()
                stage = MeetingStage.LOBBY
            } finally {
                loading = false
            }
        }
    }

    /**
     * join → 前端按 role+sfuError 决策:
     *  - sfuError 非空 → 不调 startPublishing(constraint #2)。
     *  - viewer(无 sfuError)→ 只接收,绝不 WHIP(constraint #1)。
     *  - host/panelist(无 sfuError)→ setupAudioRoute(true) + 发布本地音频。
     */
    private suspend fun doJoin(meetingCode: String, displayName: String, hostClaimToken: String?) {
        // A blank display name is sent as the anonymous placeholder.
        val joined = restApi.join(meetingCode, displayName.ifBlank { "匿名用户" }, hostClaimToken)
        code = meetingCode
        meetingToken = joined.meetingToken
        selfAnonId = joined.anonId
        role = joined.role
        sfuError = joined.sfuError
        // The stage becomes IN_ROOM before the manager and socket are built. If a later step
        // throws, the caller's catch tears down what was already created and moves the stage back
        // to LOBBY.
        stage = MeetingStage.IN_ROOM

        // 起 WebRTC 管线。
        val mgr = MeetingManager(getApplication())
        // The flag must be set before attach so the manager already knows during attach that the
        // SFU is unavailable.
        mgr.sfuUnavailable = joined.sfuError != null  // 先置再 attach。
        mgr.attach(meetingCode, joined.meetingToken, meetingEvents)
        meetingManager = mgr

        // 会议保活前台服务。
        CallForegroundService.start(getApplication(), "会议进行中", false)

        // 连 WebSocket 信令。
        val socket = MeetingSocket(meetingCode, joined.meetingToken)
        socket.connect(socketListener)
        meetingSocket = socket

        // 初次拉名册补齐显示名。
        scheduleRosterFetch()

        // ── 关键门控(constraint #1/#2) ──
        val canPublish = joined.sfuError == null && (role == "host" || role == "panelist")
        if (!canPublish) {
            // viewer 或 sfuError → 不发布。
            return
        }

        // 切到扬声器音频路由。
        mgr.setupAudioRoute(true)
        speakerOn = true

        // 发布本地音频;失败时提示麦克风不可用。
        try {
            // A failure is caught here, so the user stays in the room with only the error text
            // set, and the caller's catch never tears the meeting down.
            mgr.startPublishing(false)
        } catch (e: Throwable) {
            error = "无法访问麦克风:${e.message ?: ""}"
        }
    }

    /** 打开摄像头并发布视频。 */
    fun enableCamera() {
        // With no manager there is no room, so the call does nothing; a camera that is already on
        // also returns early.
        val mgr = meetingManager ?: return
        if (cameraOn) return
        viewModelScope.launch {
            // 摄像头不可用时保持纯音频,不中断会议。
            EnableCameraTask(mgr, this@MeetingViewModel).run()
        }
    }

    /** 关闭摄像头并隐藏本地视频。 */
    fun disableCamera() {
        // Local state is cleared even when no manager exists.
        meetingManager?.disableCamera()
        localVideo = null
        cameraOn = false
    }

    /** 加载历史会议列表(需已登录 token)。 */
    fun loadHistory() {
        // Without a token, a message is shown and no coroutine is started.
        val token = tokenStore.token ?: run {
            error = "登录后才能查看会议记录"
            return
        }
        viewModelScope.launch {
            historyLoading = true
            // On failure the previous history entries are kept; only a successful reply replaces
            // them.
            runCatching { restApi.history(token) }
                .onSuccess { history.clear(); history.addAll(it) }
                .onFailure { error = "加载会议记录失败" }
            historyLoading = false
        }
    }

    /** 加载历史会议详情。 */
    fun loadHistoryDetail(code: String) {
        // Unlike loadHistory, a missing token returns silently without setting error.
        val token = tokenStore.token ?: return
        viewModelScope.launch {
            runCatching { restApi.detail(code, token) }
                .onSuccess { historyDetail = it }
                .onFailure { error = "加载会议详情失败" }
        }
    }

    /** 重拉名册(加入/离开事件后补齐显示名 + 角色)。 */
    internal fun scheduleRosterFetch() {
        // Cancelling comes before the null checks, so a burst of events yields one request: three
        // joins within 350 ms leave only the last job alive. A call made after leaving just
        // cancels the pending job.
        rosterJob?.cancel()
        val c = code ?: return
        val tok = meetingToken ?: return
        rosterJob = viewModelScope.launch {
            delay(350)   // 合并抖动
            // Failures are ignored, and the roster keeps its previous contents.
            runCatching { restApi.roster(c, tok) }
                .onSuccess { roster.clear(); roster.addAll(it) }
        }
    }

    /** host:提升角色。 */
    fun promote(anonId: String, newRole: String) {
        val c = code ?: return
        val tok = meetingToken ?: return
        viewModelScope.launch {
            // The roster is refetched whether or not the promotion succeeded.
            runCatching { restApi.promote(c, tok, anonId, newRole) }
                .onFailure { error = "操作失败" }
            scheduleRosterFetch()
        }
    }

    /** host/panelist:全员静音(REST mute,anon_id_or_all="all")。 */
    fun hostMuteAll() {
        val c = code ?: return
        val tok = meetingToken ?: return
        viewModelScope.launch {
            // The literal "all" targets every participant instead of one anonId.
            runCatching { restApi.mute(c, tok, "all") }
                .onFailure { error = "操作失败" }
        }
    }

    /** host/panelist:单独静音某人。 */
    fun hostMuteParticipant(anonId: String) {
        val c = code ?: return
        val tok = meetingToken ?: return
        viewModelScope.launch {
            runCatching { restApi.mute(c, tok, anonId) }
                .onFailure { error = "操作失败" }
        }
    }

    /** host:踢人。 */
    fun kickParticipant(anonId: String) {
        val c = code ?: return
        val tok = meetingToken ?: return
        viewModelScope.launch {
            runCatching { restApi.kick(c, tok, anonId) }
                .onFailure { error = "操作失败" }
            scheduleRosterFetch()
        }
    }

    /** viewer:举手(WS raise_hand,不走 REST)。 */
    fun raiseHand() {
        // The local flag is set even when there is no socket and nothing was sent.
        meetingSocket?.sendRaiseHand()
        handRaised = true
        error = "已举手,等待主持人回应"
    }

    /**
     * The flag flips first; with no manager, only the UI state changes.
     */
    fun toggleMute() {
        micMuted = !micMuted
        meetingManager?.setMuted(micMuted)
    }

    fun toggleSpeaker() {
        speakerOn = !speakerOn
        meetingManager?.setSpeaker(speakerOn)
    }

    fun switchCamera() {
        // The callback reports which camera is now active, and the front-camera flag that drives
        // mirroring is written on the main thread.
        meetingManager?.switchCamera { front -> onMain { usingFrontCamera = front } }
    }

    /** 离开会议并释放本端资源。 */
    fun leave() {
        val c = code
        val tok = meetingToken
        // The code and token are read before teardown clears them, so the request still has both;
        // teardown runs at once without waiting for the reply.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {                // 失败不影响本端退出
                if (c != null && tok != null) restApi.leave(c, tok)
            }
        }
        teardown()
    }

    /** 结束会议(host):REST end 后释放本端资源。 */
    fun endMeeting() {
        val c = code
        val tok = meetingToken
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { if (c != null && tok != null) restApi.end(c, tok) }
        }
        teardown()
    }

    /** 本端会议资源全部释放 + 停前台服务;供 leave/end/被踢/onCleared 共用。 */
    internal fun teardown() {
        // The roster job is stopped first, so a pending fetch cannot refill the roster cleared a
        // few lines below.
        rosterJob?.cancel(); rosterJob = null
        meetingSocket?.disconnect(); meetingSocket = null
        meetingManager?.release(); meetingManager = null
        roster.clear(); remoteVideoTiles.clear(); remoteAudioOnlyIds.clear()
        localVideo = null
        micMuted = false; speakerOn = false
        handRaised = false; cameraOn = false
        usingFrontCamera = true
        code = null; role = "viewer"; selfAnonId = ""; meetingToken = null
        sfuError = null
        // The stage is reset near the end, which lets createAndJoin and joinExisting accept a new
        // call again.
        stage = MeetingStage.LOBBY
        CallForegroundService.stop(getApplication())
    }

    override fun onCleared() {
        // The room is torn down before the base cleanup; after this, viewModelScope is cancelled
        // and queued onMain blocks do not start.
        teardown()
        super.onCleared()
    }

    /** 切回主线程写 Compose 状态(MeetingSocket/SFU 回调在工作线程,setValue 必须主线程)。 */
    private fun onMain(block: () -> Unit) {
        // Dispatchers.Main, not the immediate variant, so the block is queued even when the caller
        // is already on the main thread.
        viewModelScope.launch(Dispatchers.Main) { block() }
    }
}
