package com.drarevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.drarevan.app.vm.AppViewModel

/**
 * Items in the chats overflow menu: create group, add friend, scan QR and meeting lobby. Labels
 * and icons come from prebuilt composable singletons.
 */
internal class ChatsDropdownMenuContent(
    private val scanQr: () -> Unit,
    private val vm: AppViewModel,
    private val menuOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each item closes the menu before it starts its action, so the menu is already gone when
        // the next screen or dialog opens.
        DropdownMenuItem(
            text = `ComposableSingletons$ScreensKt`.INSTANCE.`getLambda_20$app_release`(),
            onClick = {
                menuOpen.value = false
                vm.showCreateGroup = true
            },
            leadingIcon = `ComposableSingletons$ScreensKt`.INSTANCE.`getLambda_21$app_release`()
        )
        DropdownMenuItem(
            text = `ComposableSingletons$ScreensKt`.INSTANCE.`getLambda_22$app_release`(),
            onClick = {
                menuOpen.value = false
                vm.openAddFriend()
            },
            leadingIcon = `ComposableSingletons$ScreensKt`.INSTANCE.`getLambda_23$app_release`()
        )
        // The label lambda is fetched before the item is built, but it is used the same way as the
        // other labels.
        val lambda = `ComposableSingletons$ScreensKt`.INSTANCE.`getLambda_24$app_release`()
        DropdownMenuItem(
            text = lambda,
            onClick = {
                menuOpen.value = false
                scanQr()
            },
            leadingIcon = `ComposableSingletons$ScreensKt`.INSTANCE.`getLambda_25$app_release`()
        )
        // Opening the meeting lobby only sets a view model flag. Whatever observes
        // showMeetingLobby shows the lobby.
        DropdownMenuItem(
            text = `ComposableSingletons$ScreensKt`.INSTANCE.`getLambda_26$app_release`(),
            onClick = {
                menuOpen.value = false
                vm.showMeetingLobby = true
            },
            leadingIcon = `ComposableSingletons$ScreensKt`.INSTANCE.`getLambda_27$app_release`()
        )
    }
}
