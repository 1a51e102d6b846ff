/*
 * Callback that deletes one message through the view model's deleteMessage for the given
 * conversation, then clears deleteTarget, so the selection closes only after the delete request is
 * made.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

import com.drarevan.app.data.ChatMessage
import com.drarevan.app.data.Conversation
import com.drarevan.app.vm.AppViewModel

internal class ChatScreenDeleteMessage(
    private val vm: AppViewModel,
    private val conversation: Conversation,
    private val tgt: ChatMessage,
    private val deleteTarget: MutableState<ChatMessage?>
) : Function0<Unit> {
    override fun invoke() {
        vm.deleteMessage(conversation, tgt)
        deleteTarget.value = null
    }
}
