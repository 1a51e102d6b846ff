package com.drarevan.app.ui

import com.drarevan.app.data.ChatMessage

/** contentType 恒为 null(仍按下标取一次元素)。 */
class MessageTypeLookup(private val items: List<ChatMessage>) : (Int) -> Any? { override fun invoke(i: Int): Any? { items[i]; return null } }
