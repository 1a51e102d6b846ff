/*
 * Wraps the meetings HTTP endpoints as suspend functions, and every public method goes through
 * call. call runs a blocking OkHttp request on the IO dispatcher, adds a Bearer header when a
 * token is given, parses the reply as JSON, and turns a non-success status into ApiException.
 * Callers then map fields with get* for required ones (which throw JSONException when absent) and
 * opt* with defaults for the rest. The userToken authorizes create, history and detail, while the
 * meetingToken returned by join authorizes roster, moderation, leave, end and the SFU calls.
 */
package com.drarevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// 会议 API:对应 /api/meetings/*。创建、历史与详情用 userToken 当 Bearer;会中操作用 meetingToken。
class MeetingApi(private val baseUrl: String = serverBase("https://meetings.example")) {

    /**
     * A single client per MeetingApi instance, shared by all its requests.
     */
    private val http = OkHttpClient()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Only the exact string "POST" sends a body; any other method value is sent as GET, and a POST
     * with a null body sends an empty JSON object.
     */
    private suspend fun call(method: String, path: String, body: JSONObject? = null, bearer: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder().url(baseUrl + path)
            if (method == "POST") {
                builder.post((body ?: JSONObject()).toString().toRequestBody(jsonType))
            } else {
                builder.get()
            }
            // A null or empty token omits the header entirely, which is how join reaches the
            // server without a user JWT.
            if (!bearer.isNullOrEmpty()) builder.header("Authorization", "Bearer $bearer")
            // execute blocks the thread, which is why the call sits inside
            // withContext(Dispatchers.IO); use closes the response afterwards.
            http.newCall(builder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object, so a successful but malformed
                // reply surfaces later as a JSONException from a getString in the caller.
                val json = if (text.isNotEmpty()) runCatching { JSONObject(text) }.getOrDefault(JSONObject()) else JSONObject()
                // For a 403 with {"error":"denied"}, this throws ApiException("denied"); for a 500
                // with an HTML body, the message falls back to the text containing 500.
                if (!resp.isSuccessful) throw ApiException(json.optString("error", "请求失败(${resp.code})"))
                json
            }
        }

    suspend fun createMeeting(title: String, userToken: String): MeetingCreateResult {
        // Only code is required; a missing title falls back to the requested one, and a missing
        // host_claim_token or join_url becomes an empty string.
        val j = call("POST", "/api/meetings", JSONObject().put("title", title), userToken)
        return MeetingCreateResult(
            code = j.getString("code"),
            title = j.optString("title", title),
            hostClaimToken = j.optString("host_claim_token", ""),
            joinUrl = j.optString("join_url", ""),
        )
    }

    // 游客入会 (无需 user JWT)。hostClaimToken 非空 = 房主认领。
    suspend fun join(code: String, displayName: String, hostClaimToken: String?): MeetingJoinResult {
        val body = JSONObject().put("display_name", displayName)
        // An empty claim token is treated the same as none, so the join is made as a guest.
        if (!hostClaimToken.isNullOrEmpty()) body.put("host_claim_token", hostClaimToken)
        val j = call("POST", "/api/meetings/$code/join", body)
        // token, anon_id and role are required; the isNull check stops a JSON null sfu_error from
        // being read as text.
        return MeetingJoinResult(
            meetingToken = j.getString("token"),
            anonId = j.getString("anon_id"),
            role = j.getString("role"),
            roomCode = j.optString("room_code", code),
            // SFU 会话 ID 与错误信息,空串视为 null
            sfuSessionId = j.optString("sfu_session_id").takeIf { it.isNotEmpty() },
            sfuError = if (j.isNull("sfu_error")) null else j.optString("sfu_error").takeIf { it.isNotEmpty() },
        )
    }

    suspend fun roster(code: String, meetingToken: String): List<MeetingParticipant> {
        val j = call("GET", "/api/meetings/$code/roster", bearer = meetingToken)
        // A missing participants key throws, while an empty array yields an empty list.
        val arr = j.getJSONArray("participants")
        return (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            MeetingParticipant(
                anonId = p.getString("anon_id"),
                displayName = p.optString("display_name", "匿名用户"),
                role = p.optString("role", "viewer"),
            )
        }
    }

    /**
     * promote, mute, kick, leave and end discard the reply, so success simply means no exception
     * was thrown.
     */
    suspend fun promote(code: String, meetingToken: String, anonId: String, role: String) {
        call("POST", "/api/meetings/$code/promote", JSONObject().put("anon_id", anonId).put("role", role), meetingToken)
    }

    suspend fun mute(code: String, meetingToken: String, anonId: String) {
        call("POST", "/api/meetings/$code/mute", JSONObject().put("anon_id", anonId), meetingToken)
    }

    suspend fun kick(code: String, meetingToken: String, anonId: String) {
        call("POST", "/api/meetings/$code/kick", JSONObject().put("anon_id", anonId), meetingToken)
    }

    suspend fun leave(code: String, meetingToken: String) {
        call("POST", "/api/meetings/$code/leave", bearer = meetingToken)
    }

    suspend fun end(code: String, meetingToken: String) {
        call("POST", "/api/meetings/$code/end", bearer = meetingToken)
    }

    // 发布本地轨道:提交 offer,返回 SFU 的 answerSdp。
    suspend fun publish(code: String, meetingToken: String, offerSdp: String, trackName: String, kind: String, mid: String): String {
        val j = call(
            "POST", "/api/meetings/$code/sfu/publish",
            JSONObject().put("offer_sdp", offerSdp).put("track_name", trackName).put("kind", kind).put("mid", mid),
            meetingToken,
        )
        // The response key is camelCase answerSdp, unlike the snake_case request keys.
        return j.getString("answerSdp")
    }

    // 订阅远端 (remoteAnonId, trackName) 的轨道;返回的 SDP 字段为空串时视为 null。
    suspend fun subscribe(code: String, meetingToken: String, remoteAnonId: String, trackName: String): MeetingSubscribeResult {
        val j = call(
            "POST", "/api/meetings/$code/sfu/subscribe",
            JSONObject().put("remote_anon_id", remoteAnonId).put("track_name", trackName),
            meetingToken,
        )
        // Either SDP may be null; a non-null offerSdp is answered by calling renegotiate.
        return MeetingSubscribeResult(
            answerSdp = j.optString("answerSdp").takeIf { it.isNotEmpty() },
            offerSdp = j.optString("offerSdp").takeIf { it.isNotEmpty() },
        )
    }

    // 对 SFU 订阅 offer 的 answer。
    suspend fun renegotiate(code: String, meetingToken: String, answerSdp: String) {
        call("POST", "/api/meetings/$code/sfu/renegotiate", JSONObject().put("answer_sdp", answerSdp), meetingToken)
    }

    // 会议历史
    suspend fun history(userToken: String): List<MeetingHistoryItem> {
        val j = call("GET", "/api/meetings/history", bearer = userToken)
        val arr = j.getJSONArray("meetings")
        return (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            // ended_at reads as null when it is absent or JSON null; created_at and
            // participant_count default to 0.
            MeetingHistoryItem(
                code = m.getString("code"),
                title = m.optString("title", ""),
                createdAtMs = m.optLong("created_at", 0L),
                endedAtMs = if (m.isNull("ended_at")) null else m.optLong("ended_at"),
                participantCount = m.optInt("participant_count", 0),
            )
        }
    }

    suspend fun detail(code: String, userToken: String): MeetingDetailResult {
        val j = call("GET", "/api/meetings/$code/detail", bearer = userToken)
        val arr = j.getJSONArray("participants")
        val participants = (0 until arr.length()).map { i ->
            val pp = arr.getJSONObject(i)
            MeetingParticipantRecord(
                displayName = pp.optString("display_name", "匿名用户"),
                role = pp.optString("role", "viewer"),
                joinedAtMs = pp.optLong("joined_at", 0L),
                leftAtMs = if (pp.isNull("left_at")) null else pp.optLong("left_at"),
            )
        }
        // The record fields follow history's defaults, with each participant's left_at null while
        // that participant is still present.
        return MeetingDetailResult(
            code = j.getString("code"),
            title = j.optString("title", ""),
            createdAtMs = j.optLong("created_at", 0L),
            endedAtMs = if (j.isNull("ended_at")) null else j.optLong("ended_at"),
            participants = participants,
        )
    }
}
