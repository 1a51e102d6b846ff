/*
 * Sends the chosen friend-permission value to the view model. It then closes the friend request
 * dialog by clearing its flag, which is the reverse order from the delete and logout actions.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.vm.AppViewModel

internal class UpdateFriendPermissionAction(
    private val vm: AppViewModel,
    private val value: String,
    private val showFriendRequestDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
vm.updateFriendPermission(value)
        showFriendRequestDialog.value = false
    }
}
