// Stand-in for the meeting server, with a plain SFU stand-in (test source root, not the real product):
// the meeting REST API and the MeetingSocket protocol, state in memory. The SFU
// part records published tracks and answers in the SDP text agreed with the org.webrtc stand-in; it
// moves no media.
package stubserver

import java.security.SecureRandom
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class MeetingServer(private val chat: ChatServer) {

    private class Track(val anonId: String, val name: String, val kind: String, val mid: String)

    private class Participant(val anonId: String, val token: String, val name: String, var role: String, val joinedAt: Long) {
        var leftAt: Long? = null
        val sockets = mutableListOf<WebSocket>()
        val sdpSession = SecureRandom().nextLong() and Long.MAX_VALUE
        val subscribed = mutableListOf<Track>()
        var lastAnswer: String? = null
    }

    private class Meeting(val code: String, val title: String, val claim: String, val createdAt: Long) {
        var endedAt: Long? = null
        val participants = mutableListOf<Participant>()
        val tracks = mutableListOf<Track>()
        val users = linkedSetOf<Int>()   // login users linked for history/detail
        fun inRoom() = participants.filter { it.leftAt == null }
    }

    private val meetings = LinkedHashMap<String, Meeting>()
    private val random = SecureRandom()

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun json(body: JSONObject, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun err(status: Int, msg: String) = json(JSONObject().put("error", msg), status)

    private fun event(type: String) = JSONObject().put("type", type)

    private fun send(m: Meeting, ev: JSONObject, except: WebSocket? = null) {
        val text = ev.toString()
        m.inRoom().flatMap { it.sockets }.filter { it !== except }.forEach { it.send(text) }
    }

    private fun sendRoster(m: Meeting) =
        send(m, event("roster").put("online", JSONArray(m.inRoom().filter { it.sockets.isNotEmpty() }.map { it.anonId })))

    /** Takes [p] out of the room: left_at set, its tracks withdrawn, its sockets closed. */
    private fun drop(m: Meeting, p: Participant, reason: String) {
        p.leftAt = System.currentTimeMillis()
        m.tracks.removeAll { it.anonId == p.anonId }
        p.sockets.toList().forEach { it.close(1000, reason) }
        p.sockets.clear()
    }

    fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val segs = request.path.orEmpty().substringBefore('?').trim('/').split('/')
        val post = request.method == "POST"
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        if (segs.size == 3 && segs[0] == "meet" && segs[2] == "ws") return socket(segs[1], request.requestUrl?.queryParameter("token"))
        if (segs.size < 2 || segs[0] != "api" || segs[1] != "meetings") return err(404, "Not found")
        if (segs.size == 2 && post) return create(chat.userIdForToken(bearer), body.optString("title"), request)
        if (segs.size == 3 && segs[2] == "history") return history(chat.userIdForToken(bearer))
        val m = meetings[segs[2]] ?: return err(404, "会议不存在")
        val action = segs.drop(3).joinToString("/")
        if (action == "join" && post) return join(m, body, chat.userIdForToken(bearer))
        if (action == "detail") return detail(m, chat.userIdForToken(bearer))
        // Everything else is an in-meeting call with the meeting token.
        if (m.endedAt != null) return err(410, "会议已结束")
        val p = m.participants.firstOrNull { it.token == bearer && it.leftAt == null } ?: return err(401, "会议凭证无效")
        if (action == "roster") return json(JSONObject().put("participants", JSONArray(m.inRoom().map {
            JSONObject().put("anon_id", it.anonId).put("display_name", it.name).put("role", it.role)
        })))
        if (!post) return err(404, "Not found")
        return when (action) {
            "leave" -> { drop(m, p, "left"); send(m, event("left").put("anon_id", p.anonId)); sendRoster(m); json(JSONObject()) }
            "sfu/publish" -> publish(m, p, body)
            "sfu/subscribe" -> subscribe(m, p, body)
            "sfu/renegotiate" -> { p.lastAnswer = body.optString("answer_sdp"); json(JSONObject()) }
            "promote", "mute", "kick", "end" -> if (p.role != "host") err(403, "仅主持人可操作") else hostAction(m, action, body)
            else -> err(404, "Not found")
        }
    }

    private fun create(uid: Int?, title: String, request: RecordedRequest): MockResponse {
        if (uid == null) return err(401, "请先登录")
        var code: String
        do code = (100_000_000 + random.nextInt(900_000_000)).toString() while (code in meetings)
        val m = Meeting(code, title.ifBlank { "会议" }, hex(16), System.currentTimeMillis())
        m.users += uid
        meetings[code] = m
        val origin = request.requestUrl?.let { "${it.scheme}://${it.host}:${it.port}" }.orEmpty()
        return json(JSONObject().put("code", code).put("title", m.title).put("host_claim_token", m.claim).put("join_url", "$origin/meet/$code"))
    }

    private fun join(m: Meeting, body: JSONObject, uid: Int?): MockResponse {
        if (m.endedAt != null) return err(410, "会议已结束")
        val claim = body.optString("host_claim_token")
        val p = Participant(
            "a_" + hex(6), hex(24), body.optString("display_name").ifBlank { "匿名用户" },
            if (claim.isNotEmpty() && claim == m.claim) "host" else "viewer", System.currentTimeMillis(),
        )
        m.participants += p
        if (uid != null) m.users += uid
        return json(JSONObject().put("token", p.token).put("anon_id", p.anonId).put("role", p.role).put("room_code", m.code)
            .put("sfu_session_id", "sfu_" + p.sdpSession).put("sfu_error", JSONObject.NULL))
    }

    private fun hostAction(m: Meeting, action: String, body: JSONObject): MockResponse {
        if (action == "end") {
            m.endedAt = System.currentTimeMillis()
            m.inRoom().forEach { drop(m, it, "ended") }
            return json(JSONObject())
        }
        val id = body.optString("anon_id")
        if (action == "mute" && id == "all") { send(m, event("host_mute").put("anon_id", "all")); return json(JSONObject()) }
        val target = m.inRoom().firstOrNull { it.anonId == id } ?: return err(404, "参会者不在会中")
        when (action) {
            "promote" -> {
                val role = body.optString("role")
                if (role != "panelist" && role != "viewer") return err(400, "角色无效")
                target.role = role
                sendRoster(m)
            }
            "mute" -> send(m, event("host_mute").put("anon_id", id))
            "kick" -> { send(m, event("kicked").put("anon_id", id)); drop(m, target, "kicked"); sendRoster(m) }
        }
        return json(JSONObject())
    }

    private fun history(uid: Int?): MockResponse {
        if (uid == null) return err(401, "请先登录")
        val list = meetings.values.reversed().filter { uid in it.users }.sortedByDescending { it.createdAt }
        return json(JSONObject().put("meetings", JSONArray(list.map {
            JSONObject().put("code", it.code).put("title", it.title).put("created_at", it.createdAt)
                .put("ended_at", it.endedAt ?: JSONObject.NULL).put("participant_count", it.participants.size)
        })))
    }

    private fun detail(m: Meeting, uid: Int?): MockResponse {
        if (uid == null) return err(401, "请先登录")
        if (uid !in m.users) return err(403, "无权查看该会议")
        return json(JSONObject().put("code", m.code).put("title", m.title).put("created_at", m.createdAt)
            .put("ended_at", m.endedAt ?: JSONObject.NULL).put("participants", JSONArray(m.participants.map {
                JSONObject().put("display_name", it.name).put("role", it.role).put("joined_at", it.joinedAt)
                    .put("left_at", it.leftAt ?: JSONObject.NULL)
            })))
    }

    // ── SFU stand-in (SDP text agreed with the org.webrtc stand-in) ──────────────────────────────────────────

    private fun sdp(session: Long, sections: List<List<String>>) =
        (listOf("v=0", "o=- $session 2 IN IP4 127.0.0.1", "s=-", "t=0 0") + sections.flatten()).joinToString("\r\n")

    private fun publish(m: Meeting, p: Participant, body: JSONObject): MockResponse {
        val name = body.optString("track_name")
        if (name.isEmpty()) return err(400, "缺少 track_name")
        m.tracks.removeAll { it.anonId == p.anonId && it.name == name }
        m.tracks += Track(p.anonId, name, body.optString("kind"), body.optString("mid"))
        // Answer: the offer's m-sections, each received only (recvonly, no msid).
        val sections = mutableListOf<MutableList<String>>()
        for (line in body.optString("offer_sdp").lines().map { it.trim() }) {
            if (line.startsWith("m=")) sections += mutableListOf(line)
            else if (line.startsWith("a=mid:")) sections.lastOrNull()?.addAll(listOf(line, "a=recvonly"))
        }
        return json(JSONObject().put("answerSdp", sdp(p.sdpSession, sections)))
    }

    private fun subscribe(m: Meeting, p: Participant, body: JSONObject): MockResponse {
        val t = m.tracks.firstOrNull { it.anonId == body.optString("remote_anon_id") && it.name == body.optString("track_name") }
            ?: return err(404, "轨道不存在")
        if (p.subscribed.none { it === t }) p.subscribed += t
        // Offer: one sending m-section per track this subscriber has taken so far, in order.
        val sections = p.subscribed.mapIndexed { i, s ->
            listOf("m=${s.kind} 9 UDP/TLS/RTP/SAVPF 96", "a=mid:$i", "a=sendonly", "a=msid:${s.anonId} ${s.name}")
        }
        return json(JSONObject().put("offerSdp", sdp(p.sdpSession, sections)))
    }

    // ── MeetingSocket ─────────────────────────────────────────────────────────────────────────

    private fun socket(code: String, token: String?): MockResponse {
        val m = meetings[code] ?: return err(404, "会议不存在")
        if (m.endedAt != null) return err(410, "会议已结束")
        val p = m.inRoom().firstOrNull { it.token == token } ?: return err(401, "会议凭证无效")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@MeetingServer) {
                if (p.leftAt != null) { webSocket.close(1000, "gone"); return }
                p.sockets += webSocket
                send(m, event("joined").put("anon_id", p.anonId))
                sendRoster(m)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@MeetingServer) {
                if (p.leftAt != null) return
                val j = runCatching { JSONObject(text) }.getOrNull() ?: return
                when (j.optString("type")) {
                    "track_published" -> send(m, event("track_published").put("from", p.anonId)
                        .put("track_name", j.optString("track_name")).put("kind", j.optString("kind")), except = webSocket)
                    "raise_hand" -> send(m, event("raise_hand").put("from", p.anonId), except = webSocket)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                gone(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

            // A participant still in the room whose last socket went away is announced as left.
            private fun gone(webSocket: WebSocket) = synchronized(this@MeetingServer) {
                if (p.sockets.remove(webSocket) && p.sockets.isEmpty() && p.leftAt == null) {
                    send(m, event("left").put("anon_id", p.anonId))
                    sendRoster(m)
                }
            }
        })
    }
}
