/*
 * Keeps one account's chat history in SQLite, with the database file named by the account id. The
 * msg table holds raw envelopes per conversation key, with the server id (mid), the client id
 * (cid) and a pending flag that markSent clears. The conv table holds the title, the unread
 * counter and the peer's read time. Rows are decoded through the private message(Cursor), which
 * depends on the column order in COLS. conversations() pairs each conv row with its newest msg
 * row. addUnread and setPeerRead are plain UPDATEs, so they only take effect once touch has
 * created the conv row.
 */
package com.drarevan.app.vm

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.drarevan.app.data.ChatMessage
import com.drarevan.app.data.Conversation

/** 会话列表的一行:会话、最后一条的预览与时间、未读数。 */
data class ConversationItem(val conv: Conversation, val preview: String, val ts: Long, val unread: Int)

/** 本机聊天记录(每个账号一个 SQLite 库):消息按会话 key 存放,body 是信封原文,读出时经 ChatProtocol 解码。 */
class ChatStore(context: Context, selfId: Int) : SQLiteOpenHelper(context, "chat_$selfId.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The AUTOINCREMENT _id records insertion order. Every read orders by _id rather than ts,
        // so messages show in the order they were stored.
        db.execSQL("CREATE TABLE msg(_id INTEGER PRIMARY KEY AUTOINCREMENT, conv TEXT NOT NULL, mid INTEGER, cid TEXT," +
            " from_me INTEGER NOT NULL, from_id INTEGER NOT NULL, group_id INTEGER NOT NULL, type INTEGER NOT NULL," +
            " body TEXT NOT NULL, ts INTEGER NOT NULL, recalled INTEGER NOT NULL DEFAULT 0, pending INTEGER NOT NULL DEFAULT 0)")
        // Every message query filters by conv, which this index serves.
        db.execSQL("CREATE INDEX msg_conv ON msg(conv)")
        // peer_read:单聊对方已读到的时间
        db.execSQL("CREATE TABLE conv(key TEXT PRIMARY KEY, title TEXT NOT NULL, unread INTEGER NOT NULL DEFAULT 0," +
            " peer_read INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** 建会话(已有则只更新标题)。 */
    fun touch(key: String, title: String) {
        val v = ContentValues().apply { put("key", key); put("title", title) }
        // With CONFLICT_IGNORE, insertWithOnConflict returns -1 when the key already exists. Then
        // only the title is rewritten, so unread and peer_read survive.
        if (writableDatabase.insertWithOnConflict("conv", null, v, SQLiteDatabase.CONFLICT_IGNORE) == -1L)
            writableDatabase.update("conv", ContentValues().apply { put("title", title) }, "key = ?", arrayOf(key))
    }

    /** 存一条消息;同一发送者的同一 client_msg_id(或同一 message_id)已存在时不再存,返回 false。 */
    fun insert(key: String, type: Int, body: String, m: ChatMessage, pending: Boolean): Boolean {
        // With a cid, the duplicate check is scoped to conversation plus sender, so two senders
        // may reuse the same cid. Without a cid, mid is checked across all conversations. If both
        // are null, dup is 0 and the row is always stored.
        val dup = if (m.clientMsgId != null) queryLong("SELECT COUNT(*) FROM msg WHERE conv = ? AND from_id = ? AND cid = ?",
            key, m.fromId.toString(), m.clientMsgId) else m.messageId?.let { queryLong("SELECT COUNT(*) FROM msg WHERE mid = ?", it.toString()) } ?: 0L
        if (dup > 0) return false
        // recalled is not written here, so a new row starts unrecalled. Only recall() sets that
        // flag.
        writableDatabase.insert("msg", null, ContentValues().apply {
            put("conv", key); put("mid", m.messageId); put("cid", m.clientMsgId); put("from_me", if (m.fromMe) 1 else 0)
            put("from_id", m.fromId); put("group_id", m.groupId); put("type", type); put("body", body); put("ts", m.ts)
            put("pending", if (pending) 1 else 0)
        })
        return true
    }

    fun messages(key: String): List<ChatMessage> =
        readableDatabase.rawQuery("SELECT $COLS FROM msg WHERE conv = ? ORDER BY _id", arrayOf(key)).use { c ->
            generateSequence { if (c.moveToNext()) message(c) else null }.toList()
        }

    /** 撤回:只改 fromId 自己发的那条。 */
    fun recall(key: String, fromId: Int, clientMsgId: String): Boolean =
        writableDatabase.update("msg", ContentValues().apply { put("recalled", 1) },
            "conv = ? AND from_id = ? AND cid = ?", arrayOf(key, fromId.toString(), clientMsgId)) > 0

    fun delete(key: String, m: ChatMessage) {
        // Rows are matched on the same identity insert() used for its duplicate check: conv,
        // sender and cid when a cid exists, otherwise conv and mid.
        if (m.clientMsgId != null) writableDatabase.delete("msg", "conv = ? AND from_id = ? AND cid = ?", arrayOf(key, m.fromId.toString(), m.clientMsgId))
        else writableDatabase.delete("msg", "conv = ? AND mid = ?", arrayOf(key, m.messageId.toString()))
    }

    /**
     * Only the messages go; the conv row stays, so the conversation remains listed with an empty
     * preview and ts 0.
     */
    fun clear(key: String) { writableDatabase.delete("msg", "conv = ?", arrayOf(key)) }

    /** 服务端已收下(sent)。 */
    fun markSent(clientMsgId: String) {
        // Not scoped to a conversation: every own message carrying this cid is cleared of pending.
        writableDatabase.update("msg", ContentValues().apply { put("pending", 0) }, "from_me = 1 AND cid = ?", arrayOf(clientMsgId))
    }

    /** 还没等到 sent 的自发消息:(会话 key, type, body, client_msg_id)。 */
    fun pending(): List<List<String>> =
        readableDatabase.rawQuery("SELECT conv, type, body, cid FROM msg WHERE pending = 1 ORDER BY _id", null).use { c ->
            generateSequence { if (c.moveToNext()) List(4) { c.getString(it) } else null }.toList()
        }

    fun addUnread(key: String): Int {
        // Returns the new count, so 2 becomes 3. With no conv row, the UPDATE changes nothing and
        // queryLong returns 0.
        writableDatabase.execSQL("UPDATE conv SET unread = unread + 1 WHERE key = ?", arrayOf(key))
        return queryLong("SELECT unread FROM conv WHERE key = ?", key).toInt()
    }

    fun clearUnread(key: String) { writableDatabase.update("conv", ContentValues().apply { put("unread", 0) }, "key = ?", arrayOf(key)) }

    /**
     * Returns 0 when the conversation has no row.
     */
    fun peerRead(key: String): Long = queryLong("SELECT peer_read FROM conv WHERE key = ?", key)

    fun setPeerRead(key: String, ts: Long) {
        // MAX keeps the value from moving backwards: a receipt at 100 that arrives after one at
        // 200 leaves 200.
        writableDatabase.execSQL("UPDATE conv SET peer_read = MAX(peer_read, ?) WHERE key = ?", arrayOf(ts, key))
    }

    /**
     * Null when touch was never called for this key.
     */
    fun title(key: String): String? =
        readableDatabase.rawQuery("SELECT title FROM conv WHERE key = ?", arrayOf(key)).use { if (it.moveToNext()) it.getString(0) else null }

    /** 全部会话,最近的在前。 */
    fun conversations(): List<ConversationItem> =
        readableDatabase.rawQuery("SELECT key, title, unread FROM conv", null).use { c ->
            generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getString(1), c.getInt(2)) else null }.toList()
        }.mapNotNull { (key, title, unread) ->
            val (isGroup, id) = ChatProtocol.parseKey(key) ?: return@mapNotNull null
            // Each conversation runs its own query for its newest row by _id. Keys that parseKey
            // rejects were already dropped just above.
            val last = readableDatabase.rawQuery("SELECT $COLS FROM msg WHERE conv = ? ORDER BY _id DESC LIMIT 1", arrayOf(key))
                .use { if (it.moveToNext()) message(it) else null }
            // A conversation with no messages gets preview "" and ts 0, so the descending sort
            // puts it after every conversation that has messages.
            ConversationItem(Conversation(id, isGroup, title), last?.let { ChatProtocol.preview(it) } ?: "", last?.ts ?: 0L, unread)
        }.sortedByDescending { it.ts }

    /**
     * Returns 0 when the query yields no row, so callers cannot tell a missing row from a stored
     * 0.
     */
    private fun queryLong(sql: String, vararg args: String): Long =
        readableDatabase.rawQuery(sql, args).use { if (it.moveToNext()) it.getLong(0) else 0L }

    /**
     * The indexes follow COLS: 0 mid, 1 cid, 2 from_me, 3 from_id, 4 group_id, 5 type, 6 body, 7
     * ts, 8 recalled.
     */
    private fun message(c: Cursor) = ChatProtocol.message(
        messageId = if (c.isNull(0)) null else c.getLong(0), fromMe = c.getInt(2) == 1, fromId = c.getInt(3), groupId = c.getInt(4),
        ts = c.getLong(7), type = c.getInt(5), body = c.getString(6), clientMsgId = c.getString(1), recalled = c.getInt(8) == 1,
    )

    private companion object {
        // Reordering these columns means updating every index in message(Cursor) to match.
        const val COLS = "mid, cid, from_me, from_id, group_id, type, body, ts, recalled"
    }
}
