/*
 * Renders one row of a lazy chat list by index. Besides drawing, its only effects are permission
 * requests in the agree callback and recording the message in deleteTargetDelegate when delete is
 * chosen. All shown values come from vm, the conversation, peer and peerRead.
 */
package com.drarevan.app.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.drarevan.app.data.ChatMessage
import com.drarevan.app.data.Conversation
import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel

/** 消息列表单项:算出发送者名、头像、已读状态后绘制气泡。 */
class MessageItem(
    private val items: List<ChatMessage>,
    private val conv: Conversation,
    private val vm: AppViewModel,
    private val peer: User?,
    private val messages: SnapshotStateList<ChatMessage>,
    private val peerRead: Long,
    private val videoLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val notifPerms: Array<String>,
    private val micLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val deleteTargetDelegate: MutableState<ChatMessage?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(@Suppress("UNUSED_PARAMETER") s: LazyItemScope, i: Int) {
        val m = items[i]
        // Set only for other people's messages in a group, so one-to-one bubbles always get null.
        val senderName = if (conv.isGroup && !m.fromMe) vm.memberName(conv.id, m.fromId) else null
        // Own messages use the self shown name, falling back to 我. Others use the member name,
        // falling back to the conversation title, which one-to-one chats always reach.
        val displayName = if (m.fromMe) vm.self?.shownName ?: "我" else senderName ?: conv.title
        // Peer may be null, so a one-to-one avatar path can be null.
        val avatarPath = if (m.fromMe) vm.self?.avatarUrl else if (conv.isGroup) vm.memberAvatar(conv.id, m.fromId) else peer?.avatarUrl
        // 仅单聊中自己发的最后一条显示已读/已送达
        val isLast = m.fromMe && !conv.isGroup && i == messages.lastIndex
        // Example: with peerRead 150, a last message with ts 100 shows 已读, and one with ts 200
        // shows 已送达.
        val readText = if (isLast) { if (peerRead >= m.ts) "已读" else "已送达" } else null
        // 约定确认的同意回调:视频申请摄像头+麦克风,语音申请麦克风(均附带通知权限)。群聊无约定确认(onAgree=null)。
        val onAgree = if (conv.isGroup) null else { video: Boolean ->
            if (video) videoLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) + notifPerms)
            else micLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO) + notifPerms)
        }
        // remember(m) keeps the same delete lambda across recompositions while the message object
        // stays equal.
        MessageBubble(m, senderName, displayName, avatarPath, readText, onDelete = remember(m) { { deleteTargetDelegate.value = m } }, onAgree = onAgree)
    }
}
