package com.drarevan.app.data

/** 聊天消息实体。
 *
 *  type：消息类型，默认 0。
 *  mediaUrl：媒体消息的显示 URL；其它类型为 null。
 *  fileName / fileSize：文件消息元数据；其它类型为 null/0。
 *  clientMsgId：发送方生成的客户端消息 ID，可能为 null。
 *  recalled：消息是否已撤回。 */
data class ChatMessage(
    val messageId: Long?,
    val fromMe: Boolean,
    val fromId: Int,
    val groupId: Int,
    val text: String,
    val ts: Long,
    val type: Int = 0,
    val mediaUrl: String? = null,
    val fileName: String? = null,
    val fileSize: Long = 0L,
    val clientMsgId: String? = null,
    val recalled: Boolean = false,
)
