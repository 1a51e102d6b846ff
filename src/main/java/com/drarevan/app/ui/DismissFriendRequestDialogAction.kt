/*
 * Closes the friend request dialog by setting its shared visibility flag to false.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class DismissFriendRequestDialogAction(
    private val showFriendRequestDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
showFriendRequestDialog.value = false
    }
}
