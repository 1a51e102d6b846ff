/*
 * Keeps one OkHttp WebSocket to the chat server. Incoming JSON frames are dispatched by their
 * "type" field to a single Listener, and outgoing message and signaling frames are sent on the
 * same socket. connect stores the listener, clears closed, resets retry and bumps epoch before it
 * opens. Each socket captures the epoch it was opened under, so close and failure events from a
 * socket opened before the latest connect neither reach the listener nor start a reconnect.
 * Reconnects are timed on a main-looper Handler with growing delays, and disconnect stops them and
 * closes the socket with code 1000.
 */
package com.drarevan.app.data

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** WebSocket：实时收消息 / 双向 WebRTC 信令。
 *  连 <wsBase>/ws?token=<token>。
 *  信令 payload 是 org.json.JSONObject，原样转发。
 *  断链指数退避重连 + OkHttp pingInterval 20s（保活）。 */
class ChatSocket(
    private val token: String,
    private val wsBase: String = serverBase("wss://chat.example", socket = true),
) {
    interface Listener {
        /** 收到消息密文。messageId 缺省为 -1。
         *  clientMsgId：服务端回传的客户端消息 ID，没有时为 null。 */
        fun onMessage(fromId: Int, groupId: Int, messageId: Long, text: String, ts: Long, envelopeType: Int, clientMsgId: String?)
        /** signal_ack 告诉发送方「对端是否在线」 */
        fun onSignalAck(toId: Int, online: Boolean)
        /** 对端发来的 WebRTC 信令 payload */
        fun onSignal(fromId: Int, signal: JSONObject)
        /** WebSocket 已认证（收到 ready） */
        fun onReady(uid: Int)
        /** 本地发出去的消息：server 确认收下。clientMsgId 为空时为 null。 */
        fun onSent(clientMsgId: String?)
        /** WS 已断开或失败。 */
        fun onClosed(reason: String)
    }

    private val client = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private var ws: WebSocket? = null
    /**
     * Counts reconnect attempts since the last successful open or connect, and sets the backoff
     * exponent.
     */
    private var retry = 0
    /**
     * Used only to post delayed reconnect attempts.
     */
    private val main = Handler(Looper.getMainLooper())
    @Volatile
    private var closed = false
    /** Bumped by connect(); close and failure callbacks of a socket opened before it are ignored. */
    @Volatile
    private var epoch = 0
    /**
     * Read once per frame in handle, so every callback for that frame goes to the same listener.
     */
    private var listener: Listener? = null

    fun connect(listener: Listener) {
        this.listener = listener
        closed = false
        retry = 0
        // Any socket opened before this call now holds an older epoch, and its close or failure
        // callbacks return early.
        epoch++
        open()
    }

    private fun open() {
        if (closed) return
        // Compared against epoch in onClosed and onFailure to tell whether this socket is still
        // the current one.
        val opened = epoch
        val url = "$wsBase/ws?token=$token"
        // The log shows only the first 8 characters of the token and its length.
        Log.i("XsWS", "open() → $wsBase/ws (token ${token.take(8)}…, len=${token.length})")
        val req = Request.Builder().url(url).build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Resetting here makes the next drop wait 1s again instead of the grown delay.
                retry = 0
                Log.i("XsWS", "onOpen ${response.code}")
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                handle(webSocket, text)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (opened != epoch) return
                Log.w("XsWS", "onClosed code=$code reason=$reason")
                listener?.onClosed("closed: $reason")
                scheduleReconnect()
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (opened != epoch) return
                Log.e("XsWS", "onFailure code=${response?.code} msg=${t.message}", t)
                listener?.onClosed("failure: ${t.message}")
                scheduleReconnect()
            }
        })
    }

    /** 指数退避重连（最长 30s）；closed=true 后停掉。 */
    private fun scheduleReconnect() {
        if (closed) return
        // The delay is 2^retry seconds with the exponent capped at 5, then limited to 30s: retry
        // 0, 1, 2, 3 and 4 give 1, 2, 4, 8 and 16s, and retry 5 or more gives 32s, cut to 30s.
        val d = minOf((1L shl retry.coerceAtMost(5)) * 1000L, 30_000L)
        retry++
        main.postDelayed({ open() }, d)
    }

    private fun handle(webSocket: WebSocket, text: String) {
        // Frames that are not JSON are dropped without notice.
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return
        val cb = listener
        // Types that are not listed here are ignored.
        when (o.optString("type")) {
            "ready" -> cb?.onReady(o.optInt("uid"))
            "msg" -> {
                // The default of -1 means no ack is sent for this frame.
                val messageId = o.optLong("message_id", -1)
                val fromId = o.optInt("from")
                val groupId = o.optInt("group_id", 0)
                val type = o.optInt("envelope_type", 0)
                // client_msg_id 可能缺省，空串视为 null
                val cm = o.optString("client_msg_id").takeIf { it.isNotEmpty() }
                // created_at falls back to the local clock when absent, and group_id reads as 0
                // when absent.
                cb?.onMessage(
                    fromId = fromId,
                    groupId = groupId,
                    messageId = messageId,
                    text = o.optString("ciphertext"),
                    ts = o.optLong("created_at", System.currentTimeMillis()),
                    envelopeType = type,
                    clientMsgId = cm,
                )
                // 带有效 message_id 的消息回 ack
                if (messageId >= 0) {
                    // Acked on the socket that delivered the frame, after the listener has
                    // returned.
                    webSocket.send(JSONObject()
                        .put("type", "ack")
                        .put("message_id", messageId)
                        .toString())
                }
            }
            "sent" -> cb?.onSent(o.optString("client_msg_id").takeIf { it.isNotEmpty() })
            "signal_ack" -> cb?.onSignalAck(o.optInt("to"), o.optBoolean("online", false))
            "signal" -> cb?.onSignal(o.optInt("from"), o.optJSONObject("signal") ?: JSONObject())
            // error 不做处理
            "error" -> { }
        }
    }

    /** 发 WebRTC 信令载荷。 */
    fun sendSignal(toUser: Int, signal: JSONObject) {
        // When ws is null, this send and the message sends below do nothing, and nothing is queued
        // until a reconnect.
        ws?.send(JSONObject().put("type", "signal").put("to", toUser).put("signal", signal).toString())
    }

    /** 发 1:1 消息（密文）。clientMsgId 由调用方生成。 */
    fun sendMessage(toUser: Int, body: String, clientMsgId: String, envelopeType: Int = 0) {
        // One-to-one sends address the peer with "to", while group sends use "group_id" under the
        // same "msg" type.
        ws?.send(JSONObject()
            .put("type", "msg")
            .put("client_msg_id", clientMsgId)
            .put("to", toUser)
            .put("ciphertext", body)
            .put("envelope_type", envelopeType)
            .toString())
    }

    /** 发群消息（密文）。 */
    fun sendGroupMessage(groupId: Int, body: String, clientMsgId: String, envelopeType: Int = 0) {
        ws?.send(JSONObject()
            .put("type", "msg")
            .put("client_msg_id", clientMsgId)
            .put("group_id", groupId)
            .put("ciphertext", body)
            .put("envelope_type", envelopeType)
            .toString())
    }

    fun disconnect() {
        // Setting closed first makes the onClosed that follows this close still notify the
        // listener, while scheduleReconnect returns without retrying.
        closed = true
        // Cancels any reconnect that is already posted.
        main.removeCallbacksAndMessages(null)
        ws?.close(1000, "bye"); ws = null
    }
}
