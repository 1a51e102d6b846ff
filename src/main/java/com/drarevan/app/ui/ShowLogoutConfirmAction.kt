/*
 * Callback that sets confirmLogout to true; CancelLogoutAction and LogoutConfirmAction set it back
 * to false.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class ShowLogoutConfirmAction(
    private val confirmLogout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = true
    }
}
