package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

/**
 * Opens the chats overflow menu.
 */
internal class ChatsOpenMenuAction(
    private val menuOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menuOpen.value = true
    }
}
