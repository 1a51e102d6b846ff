package com.drarevan.app.data

/** 会话:1:1 时 id 为对方用户 id,群聊时为群 id。 */
data class Conversation(val id: Int, val isGroup: Boolean, val title: String)
