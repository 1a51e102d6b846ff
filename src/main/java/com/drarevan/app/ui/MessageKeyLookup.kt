/*
 * Turns a key function that takes an index and a message into one that takes only the index. i
 * must be a valid index into items.
 */
package com.drarevan.app.ui

import com.drarevan.app.data.ChatMessage

/** 按下标取消息并计算其 key。 */
class MessageKeyLookup(private val key: (Int, ChatMessage) -> Any, private val items: List<ChatMessage>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
