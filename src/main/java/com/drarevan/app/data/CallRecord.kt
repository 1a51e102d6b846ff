/*
 * Encodes a call outcome as a small JSON text that is stored as message content, and decodes it
 * again for display. toJson writes dur only when result is "done" and writes 0 otherwise. parse
 * returns null for blank or malformed text, for a kind other than voice or video, or for an empty
 * result, and it clamps a negative dur to 0. label and missedFor pick their wording by whether the
 * current user placed the call, and preview and formatDur build list and UI text on top of parse.
 */
package com.drarevan.app.data

import org.json.JSONObject

/** 通话消息的结构化编码，内容是一段 JSON：
 *    {"kind":"voice|video","result":"done|miss|reject|cancel|busy","dur":秒}
 */
data class CallRecord(
    /** true = 视频通话；false = 语音通话 */
    val video: Boolean,
    /** "done"（已通话）/ "miss"（未接听）/ "reject"（已拒绝）/ "cancel"（已取消）/ "busy"（忙线） */
    val result: String,
    /** 通话时长（秒）；仅 done 时写入，其它状态写 0 */
    val dur: Int,
) {
    /** 序列化为 JSON 文本。 */
    fun toJson(): String = JSONObject()
        .put("kind", if (video) "video" else "voice")
        .put("result", result)
        .put("dur", if (result == "done") dur else 0)
        .toString()

    /** 给 UI 显示用的「一句话摘要」。
     *  iAmCaller=当前用户是否主叫方（影响 miss/reject/busy/cancel 的措辞）。 */
    fun label(iAmCaller: Boolean): String = when (result) {
        "done"   -> "通话时长 ${formatDur(dur)}"
        "miss"   -> if (iAmCaller) "对方无应答" else "未接听"
        "reject" -> if (iAmCaller) "对方已拒绝" else "已拒绝"
        "busy"   -> if (iAmCaller) "对方忙线中" else "未接听"
        "cancel" -> if (iAmCaller) "已取消" else "对方已取消"
        else     -> "[通话]"
    }

    /** 是否「未接听」：miss/cancel/busy 在「我是 callee」时算 missed。 */
    fun missedFor(iAmCaller: Boolean): Boolean =
        !iAmCaller && result.let { it == "miss" || it == "cancel" || it == "busy" }

    companion object {
        /** 解析 JSON 文本。结构不完整 / 非法返回 null。 */
        fun parse(text: String?): CallRecord? {
            if (text.isNullOrBlank()) return null
            val obj = runCatching { JSONObject(text) }.getOrNull() ?: return null
            val kind = obj.optString("kind")
            val result = obj.optString("result")
            if (kind != "voice" && kind != "video") return null
            // Only emptiness is checked, so an unknown result such as "x" still parses, and label
            // then falls back to "[通话]".
            if (result.isEmpty()) return null
            // A missing dur reads as 0, and a negative one such as -5 becomes 0.
            return CallRecord(
                video = kind == "video",
                result = result,
                dur = obj.optInt("dur", 0).coerceAtLeast(0),
            )
        }

        /** 会话列表预览文本：「[视频通话]」/「[语音通话]」，无法解析时为「[通话]」。 */
        fun preview(text: String?): String = when (parse(text)?.video) {
            true -> "[视频通话]"
            false -> "[语音通话]"
            // Reached when parse returns null, for example with null, blank or non-JSON text.
            null -> "[通话]"
        }

        /**
         * Negative input shows as "00:00". For example, 125 gives "02:05" and 3725 gives
         * "1:02:05", with the hour part not zero-padded.
         */
        fun formatDur(sec: Int): String {
            val s = sec.coerceAtLeast(0)
            return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
                   else "%02d:%02d".format(s / 60, s % 60)
        }
    }
}
