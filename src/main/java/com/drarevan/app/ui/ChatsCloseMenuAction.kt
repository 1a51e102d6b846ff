/*
 * Callback that closes the chats overflow menu by setting menuOpen to false.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class ChatsCloseMenuAction(
    private val menuOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menuOpen.value = false
    }
}
