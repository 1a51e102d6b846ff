/*
 * Builds the top bar action icons for a chat screen, choosing them by whether the conversation is
 * a group. One-to-one chats get a profile button when the peer is in the view model's friend list,
 * plus voice and video call buttons that start permission requests. Groups get a group management
 * button instead. Every conversation ends with a clear-chat button that only raises a confirmation
 * flag, so the actual clearing is left to whatever reads that state.
 */
package com.drarevan.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drarevan.app.data.Conversation
import com.drarevan.app.vm.AppViewModel

internal class TopBarActions(
    private val conv: Conversation,
    private val vm: AppViewModel,
    private val micLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val notifPerms: Array<String>,
    private val videoLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val showClearConfirm: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        if (!conv.isGroup) {
            // The profile button appears only when a friend's id equals the conversation id; with
            // no match it is left out, while the call buttons still show.
            vm.friends.firstOrNull { it.id == conv.id }?.let { friend ->
                IconButton(onClick = { vm.openProfileFor(friend) }) {
                    Icon(Icons.Filled.Person, contentDescription = "好友资料卡")
                }
            }
            // Both call buttons request the same notifPerms set; what happens next is decided by
            // each launcher's own result callback, so the two launchers are what tell voice from
            // video.
            IconButton(onClick = {
                micLauncher.launch(notifPerms)
            }) {
                Icon(Icons.Filled.Phone, contentDescription = "语音通话",
                    tint = MaterialTheme.colorScheme.primary)
            }
            IconButton(onClick = {
                videoLauncher.launch(notifPerms)
            }) {
                Icon(Icons.Filled.VideoCall, contentDescription = "视频通话",
                    tint = MaterialTheme.colorScheme.primary)
            }
        } else {
            IconButton(onClick = {
                vm.openGroupFor(conv)
            }) {
                Icon(Icons.Filled.Groups, contentDescription = "群管理",
                    tint = MaterialTheme.colorScheme.primary)
            }
        }
        IconButton(onClick = { showClearConfirm.value = true }) {
            Icon(Icons.Filled.CleaningServices, contentDescription = "清空聊天",
                tint = MaterialTheme.colorScheme.primary)
        }
    }
}
