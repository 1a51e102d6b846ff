/*
 * Clears recallTarget to null without calling the view model, so the staged message is dropped,
 * not recalled.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

import com.drarevan.app.data.ChatMessage

internal class ChatScreenCancelRecall(
    private val recallTarget: MutableState<ChatMessage?>
) : Function0<Unit> {
    override fun invoke() {
        recallTarget.value = null
    }
}
