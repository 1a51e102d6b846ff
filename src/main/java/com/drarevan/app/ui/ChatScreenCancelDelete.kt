/*
 * Zero-argument callback that clears the shared deleteTarget state, so no message stays selected
 * for its actions.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

import com.drarevan.app.data.ChatMessage

internal class ChatScreenCancelDelete(
    private val deleteTarget: MutableState<ChatMessage?>
) : Function0<Unit> {
    override fun invoke() {
        deleteTarget.value = null
    }
}
