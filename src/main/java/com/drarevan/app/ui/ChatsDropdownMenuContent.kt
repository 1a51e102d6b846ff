/*
 * Renders the four entries of the chats overflow menu. Each click handler first sets the shared
 * menuOpen state to false, then starts its action: setting a view model flag, calling a view model
 * method, or calling the caller's scanQr lambda.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.drarevan.app.vm.AppViewModel

/**
 * Items in the chats overflow menu: create group, add friend, scan QR and meeting lobby.
 */
internal class ChatsDropdownMenuContent(
    private val scanQr: () -> Unit,
    private val vm: AppViewModel,
    private val menuOpen: MutableState<Boolean>
) {
    /**
     * Called with the ColumnScope of a DropdownMenu's content, so the items stack vertically in
     * the order written.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Raises the view model's showCreateGroup flag; whatever observes that flag decides what
        // to show.
        DropdownMenuItem(
            text = { Text("发起群聊") },
            onClick = {
                menuOpen.value = false
                vm.showCreateGroup = true
            },
            leadingIcon = { Icon(Icons.Default.Groups, contentDescription = null) }
        )
        // Adding a friend goes through the openAddFriend method instead of a flag.
        DropdownMenuItem(
            text = { Text("添加朋友") },
            onClick = {
                menuOpen.value = false
                vm.openAddFriend()
            },
            leadingIcon = { Icon(Icons.Default.PersonAdd, contentDescription = null) }
        )
        // Scanning is delegated to the caller-supplied scanQr lambda, so this class holds no
        // scanner logic.
        DropdownMenuItem(
            text = { Text("扫一扫") },
            onClick = {
                menuOpen.value = false
                scanQr()
            },
            leadingIcon = { Icon(Icons.Default.QrCodeScanner, contentDescription = null) }
        )
        // Raises showMeetingLobby on the view model, like the group entry's flag.
        DropdownMenuItem(
            text = { Text("会议") },
            onClick = {
                menuOpen.value = false
                vm.showMeetingLobby = true
            },
            leadingIcon = { Icon(Icons.Default.VideoCall, contentDescription = null) }
        )
    }
}
