/*
 * Callback that sets the shared confirmLogout state to false, undoing ShowLogoutConfirmAction.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class CancelLogoutAction(
    private val confirmLogout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
    }
}
