package com.drarevan.app.ui

import com.drarevan.app.data.ChatMessage

/** 消息 key:优先服务端 id,其次客户端 id,都没有时用下标+时间戳。 */
internal object MessageKey : kotlin.Function2<kotlin.Int, com.drarevan.app.data.ChatMessage, kotlin.Any>{ override fun invoke(p1: kotlin.Int, p2: com.drarevan.app.data.ChatMessage): kotlin.Any = p2.messageId?.let { "m$it" } ?: p2.clientMsgId ?: "i$p1-${p2.ts}" }
