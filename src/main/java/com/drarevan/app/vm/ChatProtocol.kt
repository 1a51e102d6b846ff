/*
 * Encodes and decodes the chat envelope: integer type codes, conversation keys, and small JSON
 * bodies for media, recall and read receipts. The builders mediaBody, recallBody and readBody
 * produce the body text. The readers recalledId, readUpTo and message all parse through the
 * lenient json helper, so a malformed body falls back to empty defaults instead of throwing.
 * message turns one envelope into a ChatMessage, storing a voice duration in text for voiceSeconds
 * to read back, and preview turns that message into the conversation-list line.
 */
package com.drarevan.app.vm

import com.drarevan.app.data.CallRecord
import com.drarevan.app.data.ChatMessage
import com.drarevan.app.data.Conversation
import org.json.JSONObject

/** 聊天信封的唯一约定:envelope_type 与 ciphertext 消息体(服务端只转发,不读)。
 *  TEXT 正文原样;IMAGE / FILE / VOICE 为 JSON {"url", "name", "size", "dur"};CALL 为 CallRecord JSON;
 *  RECALL {"cid": 被撤回消息的 client_msg_id} 与 READ {"ts": 已读到的消息时间} 是控制消息,不进消息列表。 */
object ChatProtocol {
    /**
     * ChatStore persists these numbers in its type column, so giving a code a new value changes
     * how rows that are already stored decode.
     */
    const val TEXT = 0
    const val IMAGE = 1
    const val FILE = 2
    const val VOICE = 3
    const val CALL = 4
    /**
     * If RECALL or READ is passed to message(), it falls into the non-media branch, and the raw
     * JSON body becomes the text.
     */
    const val RECALL = 5
    const val READ = 6

    /** 会话 key,本地存储与通知(Notifier 的 convKey)共用:单聊 "u<对方 id>",群聊 "g<群 id>"。 */
    fun convKey(isGroup: Boolean, id: Int): String = (if (isGroup) "g" else "u") + id
    fun convKey(conv: Conversation): String = convKey(conv.isGroup, conv.id)
    /** key → (isGroup, id);格式不对时为 null。 */
    fun parseKey(key: String): Pair<Boolean, Int>? =
        key.drop(1).toIntOrNull()?.let { id -> when (key.firstOrNull()) { 'g' -> true to id; 'u' -> false to id; else -> null } }

    /**
     * org.json drops a key whose value is null, so mediaBody("u", null, 0, 5) yields
     * {"url":"u","size":0,"dur":5}. Reading that back, optString("name") is "", which message()
     * turns into a null fileName.
     */
    fun mediaBody(url: String, name: String? = null, size: Long = 0, dur: Int = 0): String =
        JSONObject().put("url", url).put("name", name).put("size", size).put("dur", dur).toString()
    fun recallBody(clientMsgId: String): String = JSONObject().put("cid", clientMsgId).toString()
    fun readBody(ts: Long): String = JSONObject().put("ts", ts).toString()
    /**
     * Returns null when the body does not parse, has no "cid", or has an empty "cid".
     */
    fun recalledId(body: String): String? = json(body).optString("cid").ifEmpty { null }
    /**
     * Returns 0 for a missing or malformed "ts". Passed to ChatStore.setPeerRead, a 0 leaves
     * peer_read unchanged because of that method's MAX.
     */
    fun readUpTo(body: String): Long = json(body).optLong("ts", 0)

    /** 一条消息(收到的或自己发的)→ ChatMessage:媒体的 url / 文件名 / 大小进各自字段;语音的 text 是时长(秒)。 */
    fun message(messageId: Long?, fromMe: Boolean, fromId: Int, groupId: Int, ts: Long, type: Int, body: String,
                clientMsgId: String?, recalled: Boolean = false): ChatMessage {
        // Only media bodies are parsed. For TEXT and CALL, o stays an empty object, so fileSize
        // comes out 0 and mediaUrl and fileName stay null.
        val media = type == IMAGE || type == FILE || type == VOICE
        val o = if (media) json(body) else JSONObject()
        // text depends on type. A voice body {"dur":7} gives text "7". Images and files get "".
        // Any other type keeps the raw body, so a CALL message carries its CallRecord JSON for
        // preview.
        return ChatMessage(
            messageId = messageId, fromMe = fromMe, fromId = fromId, groupId = groupId,
            text = when (type) { VOICE -> o.optInt("dur").toString(); IMAGE, FILE -> ""; else -> body },
            ts = ts, type = type,
            mediaUrl = if (media) o.optString("url").ifEmpty { null } else null,
            fileName = if (media) o.optString("name").ifEmpty { null } else null,
            fileSize = o.optLong("size", 0),
            clientMsgId = clientMsgId, recalled = recalled,
        )
    }

    /** 语音消息的时长(秒)。 */
    fun voiceSeconds(m: ChatMessage): Int = m.text.toIntOrNull() ?: 0

    /** 会话列表里的最后一条预览。 */
    fun preview(m: ChatMessage): String = when {
        // The recalled check comes first, so a recalled message of any type shows only the recall
        // line and never its content.
        m.recalled -> if (m.fromMe) "你撤回了一条消息" else "对方撤回了一条消息"
        m.type == IMAGE -> "[图片]"
        // A file with no name still previews as "[文件] " with a trailing space.
        m.type == FILE -> "[文件] ${m.fileName.orEmpty()}"
        m.type == VOICE -> "[语音]"
        m.type == CALL -> CallRecord.preview(m.text)
        else -> m.text
    }

    /**
     * Any parse failure yields an empty JSONObject, which makes every opt* call return its
     * default.
     */
    private fun json(body: String) = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
}
