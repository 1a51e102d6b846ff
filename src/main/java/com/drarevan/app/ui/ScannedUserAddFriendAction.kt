/*
 * Adds the scanned user as a friend through the view model, then clears scannedUser.
 */
package com.drarevan.app.ui

import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel

internal class ScannedUserAddFriendAction(
    private val vm: AppViewModel,
    private val u: User,
) : () -> Unit {
    override fun invoke() {
        // publicId is preferred, and a null publicId falls back to username.
        vm.addFriend(u.publicId ?: u.username)
        vm.scannedUser = null
    }
}
