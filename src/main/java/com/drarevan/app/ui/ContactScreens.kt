/*
 * Builds the Compose screens and dialogs for adding a friend, showing a user found by scanning a
 * QR code, the per-friend menu, starting a group chat, and managing a group. Each screen reads
 * lists and flags from AppViewModel (friends, blockedUsers, manageGroup, myGroupRole,
 * groupAllMuted, groupMembers) and sends user actions back through its methods. Short-lived UI
 * state stays in remembered holders owned by the screen that creates it: the search query, remark
 * text, picked friend ids, the member being acted on, and the leave-confirmation flag.
 * GroupManageScreen passes its actionTarget and confirmLeave holders into the list content and
 * dialog callbacks, so all of them read and write the same state. Setting actionTarget to a member
 * makes the screen show that member's action dialog.
 */
package com.drarevan.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevan.app.data.GroupMember
import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

// ===== 加好友、扫码名片、好友菜单、发起群聊、群管理 =====

// ----- 加好友 -----

@Composable
fun AddFriendScreen(vm: AppViewModel) {
    // The query holder is passed to the list builder and to the helper functions below, so the
    // text field and the search button work on the same text.
    val query = remember { mutableStateOf("") }
    // 扫一扫:ZXing 的扫码页,结果(取消时为 null)交给 VM 查人
    val scanner = rememberLauncherForActivityResult(ScanContract()) { vm.onScanResult(it.contents) }
    // The scan is limited to QR codes and the beep is turned off. The launcher comes from a
    // remember call during composition, and this action only launches it when it is invoked.
    val scanQr = AddFriendScanQrAction {
        scanner.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("扫描好友的二维码").setBeepEnabled(false))
    }
    Scaffold(topBar = { TopAppBar(title = { Text("添加朋友") }, navigationIcon = { AddFriendCloseButton(vm)() }) }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp), content = AddFriendListBuilder(vm, scanQr, query))
    }
}

/**
 * These adapters turn the query holder and the view model into the value and callback types a
 * search field expects.
 */
internal fun addFriendQuery(query: MutableState<String>): String = query.value
internal fun queryChangeAction(vm: AppViewModel, query: MutableState<String>): (String) -> Unit = AddFriendQueryChange(vm, query)
internal fun searchFieldTrailingIcon(query: MutableState<String>, vm: AppViewModel): (@Composable () -> Unit)? = { AddFriendSearchButton(query, vm)() }
internal fun searchAction(vm: AppViewModel, query: MutableState<String>): (KeyboardActionScope.() -> Unit)? = AddFriendSearchAction(vm, query)

// ----- 扫码识别到的用户 -----

@Composable
fun ScannedUserDialog(vm: AppViewModel, user: User) {
    // Found by a linear scan of vm.friends by id on each recomposition. It picks the title and
    // decides whether the add button is shown.
    val isFriend = vm.friends.any { it.id == user.id }
    AlertDialog(
        onDismissRequest = ScannedUserDismissAction(vm),
        title = { Text(if (isFriend) "好友名片" else "扫描结果") },
        text = { UserRow(user) },
        confirmButton = {
            Row {
                // The add button is hidden for existing friends, but sending a message is offered
                // in both cases.
                if (!isFriend) TextButton(onClick = ScannedUserAddFriendAction(vm, user)) { Text("加为好友") }
                TextButton(onClick = ScannedUserOpenChatAction(vm, user)) { Text("发消息") }
            }
        },
        dismissButton = { TextButton(onClick = ScannedUserDismissAction(vm)) { Text("取消") } },
    )
}

// ----- 好友菜单:资料、备注、发消息、删除、拉黑 -----

@Composable
fun FriendMenuDialog(vm: AppViewModel, user: User) {
    // The remember is keyed on user.id, so opening the menu for another user resets the field to
    // that user's stored remark. A null remark starts as an empty string.
    val remark = remember(user.id) { mutableStateOf(user.remark.orEmpty()) }
    val isFriend = vm.friends.any { it.id == user.id }
    // Block state is derived from membership in vm.blockedUsers, so the block and unblock buttons
    // below swap whenever that list changes.
    val blocked = vm.blockedUsers.any { it.id == user.id }
    AlertDialog(
        onDismissRequest = { vm.closeFriendMenu() },
        title = { Text(user.shownName) },
        text = {
            Column {
                // Shows publicId when it is set and falls back to username otherwise.
                Text("ID: ${user.publicId ?: user.username}", color = Color.Gray, fontSize = 13.sp)
                Text("昵称: ${user.displayName}", color = Color.Gray, fontSize = 13.sp)
                if (isFriend) {
                    // Remark editing appears only for friends. Typing only changes local state;
                    // nothing is sent until Save calls setRemark with the current text.
                    OutlinedTextField(
                        value = remark.value, onValueChange = { remark.value = it },
                        label = { Text("备注") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        trailingIcon = { TextButton(onClick = { vm.setRemark(user.id, remark.value) }) { Text("保存") } },
                    )
                }
                // The menu is closed before the chat is opened.
                TextButton(onClick = { vm.closeFriendMenu(); vm.openChatWith(user) }) { Text("发消息") }
                if (isFriend) TextButton(onClick = { vm.removeFriend(user.id) }) { Text("删除好友", color = Color.Red) }
                // This block/unblock choice is shown for non-friends too, because it depends only
                // on the blocked list.
                if (blocked) TextButton(onClick = { vm.unblockUser(user.id) }) { Text("解除拉黑") }
                else TextButton(onClick = { vm.blockUser(user.id) }) { Text("拉黑", color = Color.Red) }
            }
        },
        confirmButton = { TextButton(onClick = { vm.closeFriendMenu() }) { Text("关闭") } },
    )
}

// ----- 发起群聊 -----

@Composable
fun CreateGroupScreen(vm: AppViewModel) {
    val name = remember { mutableStateOf("") }
    // A snapshot list of picked friend ids, so the checkboxes and the count in the create button
    // recompose when it changes.
    val picked = remember { mutableStateListOf<Int>() }
    // Create stays disabled until at least one friend is picked. The name is passed as typed, even
    // if blank, and picked.toList() hands over a copy rather than the live list.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("发起群聊") },
            navigationIcon = { IconButton(onClick = { vm.showCreateGroup = false }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
            actions = { TextButton(onClick = { vm.createGroup(name.value, picked.toList()) }, enabled = picked.isNotEmpty()) { Text("创建(${picked.size})") } },
        )
    }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp)) {
            // A single header item holds the name field, the section title, and the empty-friends
            // hint.
            item {
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("群名称") }, singleLine = true)
                SectionTitle("选择好友")
                if (vm.friends.isEmpty()) Text("还没有好友", color = Color.Gray)
            }
            // Row keys get the "cg" prefix. The checkbox has no handler of its own, so the row
            // click does the toggling. For example, with picked = [3], tapping friend 3 leaves
            // picked empty and the button shows 创建(0), disabled.
            items(vm.friends, key = { "cg" + it.id }) { u ->
                UserRow(u, trailing = { Checkbox(checked = u.id in picked, onCheckedChange = null) },
                    onClick = { if (u.id in picked) picked.remove(u.id) else picked.add(u.id) })
            }
        }
    }
}

// ----- 群管理 -----

@Composable
fun GroupManageScreen(vm: AppViewModel) {
    // Nothing is drawn while no group is selected for management.
    val group = vm.manageGroup ?: return
    // Only the exact role strings "owner" and "admin" grant management rights.
    val canManage = vm.myGroupRole == "owner" || vm.myGroupRole == "admin"
    val actionTarget = remember { mutableStateOf<GroupMember?>(null) }
    val confirmLeave = remember { mutableStateOf(false) }
    // The leave action in the top bar only sets confirmLeave to true; the exit happens only
    // through GroupManageLeaveAction in the confirm dialog.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(group.name) },
            navigationIcon = { IconButton(onClick = { vm.closeGroupManage() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
            actions = { TextButton(onClick = { setConfirmLeave(confirmLeave, true) }) { Text("退出群聊", color = Color.Red) } },
        )
    }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize().padding(horizontal = 16.dp), content = GroupManageListContent(canManage, vm, actionTarget, confirmLeave))
    }
    // 对某个成员的操作:设/取消管理员、禁言/解除、移出
    val target = actionTarget.value
    // Shown whenever a member is targeted. Each button gets the target and the actionTarget
    // holder, and dismissing the dialog or pressing Cancel runs GroupManageClearTarget.
    if (target != null) {
        AlertDialog(
            onDismissRequest = GroupManageClearTarget(actionTarget),
            title = { Text(target.displayName) },
            text = {
                Column {
                    TextButton(onClick = GroupManageSetAdmin(vm, target, actionTarget)) { GroupManageAdminLabel(target)(this) }
                    TextButton(onClick = GroupManageSetMute(vm, target, actionTarget)) { GroupManageMuteLabel(target)(this) }
                    TextButton(onClick = GroupManageRemoveMember(vm, target, actionTarget)) { Text("移出群聊", color = Color.Red) }
                }
            },
            confirmButton = { TextButton(onClick = GroupManageClearTarget(actionTarget)) { Text("取消") } },
        )
    }
}

/** 群主/管理员才有的一栏:全员禁言。 */
@Composable
internal fun GroupManageHeader(vm: AppViewModel) {
    // The whole row is toggleable and the Switch has no handler of its own, so a tap calls
    // muteGroupAll with the opposite of the current groupAllMuted.
    ListItem(
        headlineContent = { Text("全员禁言") },
        supportingContent = { Text("点成员可设管理员、禁言或移出群聊") },
        trailingContent = { Switch(checked = vm.groupAllMuted, onCheckedChange = null) },
        modifier = Modifier.toggleable(vm.groupAllMuted) { vm.muteGroupAll(it) },
    )
}

/**
 * Shows the all-muted note only while groupAllMuted is true. The member count comes from
 * vm.groupMembers.size.
 */
@Composable
internal fun GroupManageInfo(vm: AppViewModel) {
    if (vm.groupAllMuted) Text("全员禁言中", color = Color.Gray, fontSize = 13.sp)
    SectionTitle("群成员(${vm.groupMembers.size})")
}

/**
 * Returns early when no group is selected or confirmLeave is false, so a caller can place it
 * without its own checks.
 */
@Composable
internal fun GroupManageLeaveDialog(vm: AppViewModel, confirmLeave: MutableState<Boolean>) {
    val group = vm.manageGroup ?: return
    if (!confirmLeave.value) return
    AlertDialog(
        onDismissRequest = GroupManageDismissLeave(confirmLeave),
        title = { Text("退出群聊") },
        text = { Text("确定退出「${group.name}」?") },
        confirmButton = { TextButton(onClick = GroupManageLeaveAction(vm, group, confirmLeave)) { Text("退出") } },
        dismissButton = { TextButton(onClick = GroupManageDismissLeave(confirmLeave)) { Text("取消") } },
    )
}

/** 成员一行;能管理时点群主以外的他人弹出操作框。 */
internal class GroupMemberItemContent(
    private val members: List<GroupMember>,
    private val canManage: Boolean,
    private val vm: AppViewModel,
    private val actionTarget: MutableState<GroupMember?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Looks the member up by index in the list this object was built with.
        val m = members[index]
        // Joins the role label and the mute label. For example, an admin who is muted shows "管理员 ·
        // 已禁言", and an unmuted member with any other role shows an empty string.
        val labels = listOfNotNull(
            when (m.role) { "owner" -> "群主"; "admin" -> "管理员"; else -> null },
            if (m.muted) "已禁言" else null,
        ).joinToString(" · ")
        // Excludes yourself and the owner. If vm.self is null, the comparison with m.id never
        // matches, so every non-owner is manageable whenever canManage is true.
        val manageable = canManage && m.id != vm.self?.id && m.role != "owner"
        // Rows that cannot be managed get a null onClick.
        UserRow(
            User(m.id, m.username, m.displayName, m.avatarUrl),
            trailing = { Text(labels, color = Color.Gray, fontSize = 12.sp) },
            onClick = if (manageable) { { setActionTarget(actionTarget, m) } } else null,
        )
    }
}

/**
 * The "gm" prefix is added to the member id to form the row key.
 */
internal fun GroupMemberKey(m: GroupMember): Any = "gm" + m.id
/**
 * Returns null for every member, so no content type is given to the rows.
 */
internal fun GroupMemberNoContentType(m: GroupMember): Any? = null
/**
 * Plain setters that let callbacks change the holders without reaching into them directly.
 */
internal fun setActionTarget(state: MutableState<GroupMember?>, value: GroupMember?) { state.value = value }
internal fun setConfirmLeave(state: MutableState<Boolean>, value: Boolean) { state.value = value }
