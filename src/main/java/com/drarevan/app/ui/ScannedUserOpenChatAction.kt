/*
 * Opens a chat with the scanned user, matched against friends by id only, after clearing
 * scannedUser and closing the add-friend view, in that order.
 */
package com.drarevan.app.ui

import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel

internal class ScannedUserOpenChatAction(
    private val vm: AppViewModel,
    private val u: User,
) : () -> Unit {
    override fun invoke() {
        // 若对方是已添加好友，用好友列表里的 User，否则用扫到的卡。
        val target = vm.friends.firstOrNull { it.id == u.id } ?: u
        vm.scannedUser = null
        vm.closeAddFriend()
        vm.openChatWith(target)
    }
}
