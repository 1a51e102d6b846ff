/*
 * Closes the add-friend screen by delegating to the view model's closeAddFriend.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class AddFriendCloseAction(
    private val vm: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        vm.closeAddFriend()
    }
}
