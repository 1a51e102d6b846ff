/*
 * Callback that recalls one message through the view model's recallMessage for the given
 * conversation, then clears recallTarget, which ChatScreenRecallAndClose sets, ending that staged
 * recall.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

import com.drarevan.app.data.ChatMessage
import com.drarevan.app.data.Conversation
import com.drarevan.app.vm.AppViewModel

internal class ChatScreenRecallMessage(
    private val vm: AppViewModel,
    private val conversation: Conversation,
    private val tgt: ChatMessage,
    private val recallTarget: MutableState<ChatMessage?>
) : Function0<Unit> {
    override fun invoke() {
        vm.recallMessage(conversation, tgt)
        recallTarget.value = null
    }
}
