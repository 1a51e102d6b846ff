/*
 * Keeps one signalling WebSocket per meeting open. connect stores the listener and opens the
 * socket, handle turns incoming text frames into listener calls, and any close or failure reports
 * onClosed and posts a backed-off reopen on the main looper. disconnect sets closed, which stops
 * pending and future reopens. The epoch counter lets connect ignore callbacks from sockets opened
 * before it.
 */
package com.drarevan.app.meeting

import android.os.Handler
import android.os.Looper
import com.drarevan.app.data.serverBase
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * 会议信令：连 /meet/{code}/ws（长连接 + 自动重连）。
 *
 * 处理花名册、主持禁麦、举手、被踢等信令事件，通过 listener 让 UI 直接响应。
 */
class MeetingSocket(
    private val code: String,
    private val meetingToken: String,
    private val wsBase: String = serverBase("wss://signal.example", socket = true),
) {
    interface Listener {
        fun onRoster(online: List<String>)
        fun onHostMute(anonId: String)        // 主持要求静音
        fun onTrackPublished(fromAnonId: String, trackName: String, kind: String)  // 他人发布了音/视频轨
        fun onRaiseHand(fromAnonId: String)
        fun onJoined(anonId: String)
        fun onLeft(anonId: String)
        fun onKicked(anonId: String)          // 被主持踢出
        fun onClosed(reason: String)
    }

    /**
     * Pings every 20 s so that a dead link surfaces as onFailure, which then triggers a reconnect.
     */
    private val client = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private val main = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    private var listener: Listener? = null
    @Volatile private var closed = false
    /** Bumped by connect(); close and failure callbacks of a socket opened before it are ignored. */
    @Volatile private var epoch = 0
    /**
     * Backoff exponent, reset by connect and by each successful onOpen, so a recovered link starts
     * again at 1 s.
     */
    private var retry = 0

    fun connect(listener: Listener) {
        this.listener = listener
        closed = false
        retry = 0
        // Makes callbacks from sockets opened before this call fail the epoch check in open.
        epoch++
        open()
    }

    private fun open() {
        if (closed) return
        // Captured for each socket and compared with the current epoch in onClosed and onFailure.
        val opened = epoch
        // The token is URL-encoded so that reserved characters survive as a query value.
        val url = "$wsBase/meet/$code/ws?token=" + URLEncoder.encode(meetingToken, "UTF-8")
        ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { retry = 0 }
            // Parsing and listener calls run on OkHttp's callback thread and are not posted to
            // main.
            override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (opened != epoch) return
                listener?.onClosed("closed: $reason"); scheduleReconnect()
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (opened != epoch) return
                listener?.onClosed("failure: ${t.message}"); scheduleReconnect()
            }
        })
    }

    // 指数退避重连：1s、2s、4s…，最长 30s
    private fun scheduleReconnect() {
        if (closed) return
        // retry is capped at 5 before the shift. Retry 0 gives 1000 ms and 3 gives 8000 ms. Retry
        // 5 and above gives 32000 ms, which is clamped to 30000.
        val delay = min(1000L * (1L shl retry.coerceAtMost(5)), 30000L)
        retry++
        main.postDelayed({ open() }, delay)
    }

    private fun handle(text: String) {
        // Frames that are not JSON objects are dropped. Unknown types match no branch and are
        // ignored.
        val json = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (json.optString("type")) {
            "joined" -> json.optString("anon_id").takeIf { it.isNotEmpty() }?.let { listener?.onJoined(it) }
            "roster" -> {
                // A missing online array yields an empty roster rather than skipping the callback.
                val arr = json.optJSONArray("online") ?: JSONArray()
                listener?.onRoster((0 until arr.length()).map { arr.optString(it) })
            }
            "host_mute" -> json.optString("anon_id").takeIf { it.isNotEmpty() }?.let { listener?.onHostMute(it) }
            "track_published" -> {
                // Events without a sender are ignored. track_name and kind may arrive as empty
                // strings.
                val from = json.optString("from")
                if (from.isNotEmpty()) listener?.onTrackPublished(from, json.optString("track_name"), json.optString("kind"))
            }
            "raise_hand" -> json.optString("from").takeIf { it.isNotEmpty() }?.let { listener?.onRaiseHand(it) }
            "left" -> json.optString("anon_id").takeIf { it.isNotEmpty() }?.let { listener?.onLeft(it) }
            "kicked" -> json.optString("anon_id").takeIf { it.isNotEmpty() }?.let { listener?.onKicked(it) }
        }
    }

    /** 通告本端已发布的轨道（信令），让其他人去订阅。 */
    fun sendTrackPublished(trackName: String, kind: String) {
        // No-op before connect and after disconnect.
        if (ws == null) return
        ws?.send(JSONObject().put("type", "track_published").put("track_name", trackName).put("kind", kind).toString())
    }

    fun sendRaiseHand() {
        if (ws == null) return
        ws?.send(JSONObject().put("type", "raise_hand").toString())
    }

    fun disconnect() {
        closed = true
        // Cancels a reconnect posted by scheduleReconnect. The closed flag also stops any open
        // already queued.
        main.removeCallbacksAndMessages(null)
        // 1000 is the normal-closure code. The resulting onClosed still reaches the listener, but
        // scheduleReconnect returns because closed is set.
        ws?.close(1000, "bye")
        ws = null
    }
}
