package com.drarevan.app.ui

import com.drarevan.app.data.ChatMessage

/** 消息 key:优先服务端 id,其次客户端 id,都没有时用下标+时间戳。 */
internal object MessageKey : Function2<Int, ChatMessage, Any>{ override fun invoke(index: Int, message: ChatMessage): Any = message.messageId?.let { "m$it" } ?: message.clientMsgId ?: "i$index-${message.ts}" }
