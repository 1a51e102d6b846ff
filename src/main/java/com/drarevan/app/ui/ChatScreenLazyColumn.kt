/*
 * Builds the chat's lazy list content from a live SnapshotStateList of messages. For each index it
 * gets a key and content type from the lookup helpers, then renders the row with MessageItem,
 * passing along the view model, peer, peerRead, both permission launchers and the shared
 * deleteTarget state. Because the count is read from the state list, rows follow messages as they
 * are added or removed.
 */
package com.drarevan.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.drarevan.app.data.ChatMessage
import com.drarevan.app.data.Conversation
import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel

internal class ChatScreenLazyColumn(
    private val messages: SnapshotStateList<ChatMessage>,
    private val conversation: Conversation,
    private val vm: AppViewModel,
    private val peer: User?,
    private val peerRead: Long,
    private val videoLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmWildcard Boolean>>,
    private val notifPerms: Array<String>,
    private val micLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmWildcard Boolean>>,
    private val deleteTarget: MutableState<ChatMessage?>
) : Function1<LazyListScope, Unit> {
    /**
     * Used as the LazyColumn content lambda; each call declares items from the list's current
     * size.
     */
    override fun invoke(scope: LazyListScope) {
        // One row per message, keyed so rows keep their state when the list changes.
        scope.items(
            count = messages.size,
            key = MessageKeyLookup(MessageKey, messages),
            contentType = MessageTypeLookup(messages)
        ) { index ->
            MessageItem(messages, conversation, vm, peer, messages, peerRead, videoLauncher, notifPerms, micLauncher, deleteTarget)(this, index)
        }
    }
}
