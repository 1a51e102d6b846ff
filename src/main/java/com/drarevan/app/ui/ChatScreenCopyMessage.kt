/*
 * Callback that copies one message's text to the clipboard, writes a fixed notice into the view
 * model's error field, then clears deleteTarget so the message selection is dismissed.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.drarevan.app.data.ChatMessage
import com.drarevan.app.vm.AppViewModel

internal class ChatScreenCopyMessage(
    private val clipboard: ClipboardManager,
    private val tgt: ChatMessage,
    private val vm: AppViewModel,
    private val deleteTarget: MutableState<ChatMessage?>
) : Function0<Unit> {
    override fun invoke() {
        clipboard.setText(AnnotatedString(tgt.text))
        vm.error = "已复制"
        deleteTarget.value = null
    }
}
