/*
 * Moves the selected message from deleteTarget to recallTarget: it stores tgt for recall first,
 * then clears the delete selection.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

import com.drarevan.app.data.ChatMessage

internal class ChatScreenRecallAndClose(
    private val tgt: ChatMessage,
    private val recallTarget: MutableState<ChatMessage?>,
    private val deleteTarget: MutableState<ChatMessage?>
) : Function0<Unit> {
    override fun invoke() {
        recallTarget.value = tgt
        deleteTarget.value = null
    }
}
