/*
 * Builds the app's main Compose UI: a scaffold with four bottom tabs for chats, contacts, moments
 * and the user's own page, a full-screen composer for posting a moment, and small shared row and
 * avatar widgets. The screens read their data from an AppViewModel and pass user actions back to
 * it as method calls or property writes. Only short-lived UI flags, such as open menus, dialogs
 * and draft text, stay in remembered state here. The selected tab index lives in
 * AppViewModel.mainTab and drives the top bar title and actions, the highlighted bottom item and
 * the body from that one value. Several callbacks and list pieces are handled by separately
 * defined action and content classes that receive the state holders created here.
 */
package com.drarevan.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.drarevan.app.data.Moment
import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ===== 主界面:底部四个标签(聊天 / 通讯录 / 朋友圈 / 我),发朋友圈页,以及各页共用的小组件 =====

private val tabs = listOf("聊天" to Icons.AutoMirrored.Filled.Chat, "通讯录" to Icons.Filled.Contacts,
    "朋友圈" to Icons.Filled.PhotoLibrary, "我" to Icons.Filled.Person)

/**
 * Top-level screen: the tab index read from AppViewModel.mainTab selects the top bar title, the
 * top bar actions and the body, and the bottom bar writes it back, so all three switch together.
 */
@Composable
fun MainScaffold(vm: AppViewModel) {
    val tab = vm.mainTab
    // Open flag for the chats tab's add menu; the same MutableState goes to the open action, the
    // close action and the menu content, so they all work on one value.
    val menuOpen = remember { mutableStateOf(false) }
    // 扫一扫:ZXing 的扫码页,结果(取消时为 null)交给 VM 查人
    val scanner = rememberLauncherForActivityResult(ScanContract()) { vm.onScanResult(it.contents) }
    // The scan options limit decoding to QR codes, show a prompt and turn the beep off; the
    // resulting lambda is handed to the dropdown menu content below.
    val scanQr = { scanner.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("扫描好友的二维码").setBeepEnabled(false)) }
    Scaffold(
        topBar = {
            TopAppBar(
                // 聊天页顶栏显示应用名,其余显示标签名
                title = { Text(if (tab == 0) "Drarevan" else tabs[tab].first) },
                actions = when (tab) {
                    // Only tab 0 (chats) and tab 2 (moments) get top bar actions; every other tab
                    // gets an empty action block.
                    0 -> { {
                        IconButton(onClick = ChatsOpenMenuAction(menuOpen)) { Icon(Icons.Filled.Add, contentDescription = "更多") }
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = ChatsCloseMenuAction(menuOpen)) {
                            // The content helper is invoked directly with the DropdownMenu's scope
                            // as receiver, the same direct-invoke pattern used for tab 2.
                            ChatsDropdownMenuContent(scanQr, vm, menuOpen)(this)
                        }
                    } }
                    // 片段类实现 @Composable 函数类型,经接口调用时桥方法不对,所以包一层直接调它的 invoke
                    2 -> { { MomentsTopBarAction(vm)(this) } }
                    else -> { {} }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // Tab positions come from the order of tabs, so that list and the when branches of
                // the body must stay in the same order: 0 chats, 1 contacts, 2 moments, 3 me.
                tabs.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(selected = tab == i, onClick = { vm.mainTab = i }, icon = { Icon(icon, null) }, label = { Text(label) })
                }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Only the selected tab is composed, and switching away removes the old tab from
            // composition, so its remembered state and LaunchedEffects start over the next time it
            // is shown.
            when (tab) {
                0 -> ChatsTab(vm)
                1 -> ContactsTab(vm)
                2 -> MomentsTab(vm)
                else -> MeTab(vm)
            }
        }
    }
}

// ----- 聊天:会话列表 -----

@Composable
private fun ChatsTab(vm: AppViewModel) {
    // An empty conversation list shows a placeholder and returns before any LazyColumn is built.
    val list = vm.conversations
    if (list.isEmpty()) {
        Text("暂无会话", Modifier.padding(24.dp), color = Color.Gray)
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Keys are prefixed by kind because a group and a one-to-one conversation may share an id:
        // a group with id 7 keys as g7 and a user chat with id 7 as u7, and lazy lists reject
        // duplicate keys.
        items(list, key = { (if (it.conv.isGroup) "g" else "u") + it.conv.id }) { item ->
            ListItem(
                headlineContent = { Text(item.conv.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                supportingContent = { Text(item.preview, maxLines = 1, overflow = TextOverflow.Ellipsis, color = Color.Gray) },
                leadingContent = { Avatar(null, item.conv.title) },
                trailingContent = {
                    Column(horizontalAlignment = Alignment.End) {
                        // shortTime returns an empty string for a missing timestamp, so such rows
                        // show no time.
                        Text(shortTime(item.ts), fontSize = 12.sp, color = Color.Gray)
                        // The badge appears only for a positive unread count; zero shows nothing.
                        if (item.unread > 0) Badge { Text("${item.unread}") }
                    }
                },
                modifier = Modifier.clickable { vm.openConversation(item.conv) },
            )
        }
    }
}

/**
 * Formats a millisecond timestamp for the conversation list: clock time if it falls on today's
 * calendar day in the device's default time zone, otherwise month and day.
 */
private fun shortTime(ts: Long): String {
    // Zero or negative means no timestamp and yields an empty string.
    if (ts <= 0) return ""
    val day = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
    // "Today" is decided by comparing the yyyyMMdd strings of now and ts, so a message sent at
    // 23:59 the day before does not count as today, even if it is only a minute old.
    val today = day.format(Date()) == day.format(Date(ts))
    // For example, a ts from today at 09:05 prints "09:05", while one from an earlier day prints
    // as MM-dd without the year, so entries a year apart look the same.
    return SimpleDateFormat(if (today) "HH:mm" else "MM-dd", Locale.CHINA).format(Date(ts))
}

// ----- 通讯录:好友请求、已发送、群聊、好友、黑名单 -----

@Composable
private fun ContactsTab(vm: AppViewModel) {
    // Runs loadContacts once each time this tab enters composition; the Unit key never changes
    // while the tab stays shown.
    LaunchedEffect(Unit) { vm.loadContacts() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The request, sent and blacklist sections appear only when their list is non-empty, while
        // groups and friends always show a header with their count, even when it is zero.
        if (vm.incomingRequests.isNotEmpty()) {
            item { SectionTitle("好友请求(${vm.incomingRequests.size})") }
            // Each section prefixes its keys (in, out, g, f, b), so an id that repeats across
            // sections still gives a unique key in the one LazyColumn.
            items(vm.incomingRequests, key = { "in" + it.id }) { r ->
                UserRow(User(r.fromId, r.username, r.displayName, r.avatarUrl), trailing = {
                    Row {
                        // Accept and reject both pass the request id, not the sender's user id, to
                        // respondRequest; the User built above from the sender fields is only for
                        // display.
                        TextButton(onClick = { vm.respondRequest(r.id, true) }) { Text("接受") }
                        TextButton(onClick = { vm.respondRequest(r.id, false) }) { Text("拒绝") }
                    }
                })
            }
        }
        if (vm.sentRequests.isNotEmpty()) {
            item { SectionTitle("已发送的请求") }
            items(vm.sentRequests, key = { "out" + it.id }) { u -> UserRow(u, trailing = { Text("等待验证", color = Color.Gray) }) }
        }
        item { SectionTitle("群聊(${vm.groups.size})") }
        items(vm.groups, key = { "g" + it.id }) { g ->
            ListItem(
                headlineContent = { Text(g.name) },
                supportingContent = { Text("${g.memberCount} 人") },
                leadingContent = { Avatar(g.avatarUrl, g.name) },
                modifier = Modifier.clickable { vm.openGroupChat(g) },
            )
        }
        item { SectionTitle("好友(${vm.friends.size})") }
        // This hint line is added below the friends header, which still reads 好友(0).
        if (vm.friends.isEmpty()) item { Text("还没有好友,点聊天页右上角「添加朋友」", color = Color.Gray, fontSize = 13.sp) }
        // Only friend rows open a profile on tap; request, sent and blacklist rows have no row
        // click.
        items(vm.friends, key = { "f" + it.id }) { u -> UserRow(u, onClick = { vm.openProfileFor(u) }) }
        if (vm.blockedUsers.isNotEmpty()) {
            item { SectionTitle("黑名单") }
            items(vm.blockedUsers, key = { "b" + it.id }) { u ->
                UserRow(u, trailing = { TextButton(onClick = { vm.unblockUser(u.id) }) { Text("解除拉黑") } })
            }
        }
    }
}

// ----- 朋友圈 -----

@Composable
private fun MomentsTab(vm: AppViewModel) {
    // Loading starts before the empty check, so an empty feed still triggers a fetch each time the
    // tab is shown.
    LaunchedEffect(Unit) { vm.loadMoments() }
    val items = vm.moments
    if (items.isEmpty()) {
        Text("朋友圈还没有动态", Modifier.padding(24.dp), color = Color.Gray)
        return
    }
    // 新动态(如刚发的)排在最前:列表回到顶部,不然按 key 保持位置会把它留在视野上方
    val state = rememberLazyListState()
    // Keyed on the first moment's id: whenever a different moment becomes first, the list jumps to
    // index 0; while the first id stays the same, the effect does not rerun.
    LaunchedEffect(items.firstOrNull()?.id) { state.scrollToItem(0) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), state, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Uses the count-based items overload; the key, contentType and item content come from
        // separately defined helpers, each given the same items list.
        items(
            items.size,
            key = MomentsItemsKey(MomentIdSelector, items),
            contentType = MomentsItemsContentType(MomentsItemsNoContentType, items),
            itemContent = { index -> MomentsItemContent(items, vm)(this, index) },
        )
    }
}

/**
 * One moment: author header, optional text and image, like button with count, comments and an
 * inline comment box, with the delete confirmation shown as a dialog outside the card.
 */
@Composable
internal fun MomentCard(vm: AppViewModel, moment: Moment) {
    val confirmDelete = remember { mutableStateOf(false) }
    // The draft comment is remembered with moment.id as key, so if this card is recomposed with a
    // different moment, the draft resets to empty instead of carrying over.
    var comment by remember(moment.id) { mutableStateOf("") }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(moment.authorAvatarUrl, moment.authorName, 40.dp)
                Text(moment.authorName, Modifier.padding(start = 8.dp).weight(1f), fontWeight = FontWeight.Bold)
                // The delete button appears only when the author id equals the id of
                // AppViewModel.self.
                if (moment.authorId == vm.self?.id) {
                    IconButton(onClick = { confirmDelete.value = true }) { Icon(Icons.Filled.Delete, contentDescription = "删除动态") }
                }
            }
            // Text and image are each optional; the image is scaled to fit within 240 dp of height
            // without cropping.
            moment.text?.let { Text(it, Modifier.padding(vertical = 6.dp)) }
            moment.imageUrl?.let {
                AsyncImage(it, contentDescription = "动态图片", modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp), contentScale = ContentScale.Fit)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Sends the wanted new state (the opposite of likedByMe) rather than a toggle.
                // Nothing here changes likedByMe or likeCount locally, so the heart and count
                // change only when a new Moment is passed in.
                IconButton(onClick = { vm.likeMoment(moment.id, !moment.likedByMe) }) {
                    Icon(
                        if (moment.likedByMe) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (moment.likedByMe) "取消赞" else "赞",
                        tint = if (moment.likedByMe) Color.Red else Color.Gray,
                    )
                }
                Text("${moment.likeCount}")
            }
            // All comments are drawn at once as "author: text" lines inside the card, with no
            // limit or paging.
            moment.comments.forEach { c -> Text("${c.authorName}: ${c.text}", fontSize = 14.sp) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(comment, { comment = it }, Modifier.weight(1f), placeholder = { Text("评论") }, singleLine = true)
                // Send is disabled for a blank draft; on click the text goes to commentMoment and
                // the field is cleared right away, without waiting for a result.
                TextButton(onClick = { vm.commentMoment(moment.id, comment); comment = "" }, enabled = comment.isNotBlank()) { Text("发送") }
            }
        }
    }
    // The delete and cancel helpers both receive the same confirmDelete state as this dialog.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = CancelDeleteMomentAction(confirmDelete),
            title = { Text("删除动态") },
            text = { Text("确定删除这条动态吗?") },
            confirmButton = { TextButton(onClick = DeleteMomentAction(vm, moment, confirmDelete)) { Text("删除") } },
            dismissButton = { TextButton(onClick = CancelDeleteMomentAction(confirmDelete)) { Text("取消") } },
        )
    }
}

/**
 * The back arrow only clears AppViewModel.showPostMoment. Draft text and image live in this
 * composable's remembered state and reach AppViewModel only through postMoment.
 */
@Composable
fun PostMomentScreen(vm: AppViewModel) {
    var text by remember { mutableStateOf("") }
    var image by remember { mutableStateOf<Uri?>(null) }
    // A cancelled pick returns null and keeps whatever image was already chosen.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { if (it != null) image = it }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // Publishing needs either non-blank text or an image, and stays disabled while
            // AppViewModel.loading is true, so repeated taps cannot call postMoment again during
            // that time.
            TopAppBar(
                title = { Text("发朋友圈") },
                navigationIcon = {
                    IconButton(onClick = { vm.showPostMoment = false }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    TextButton(onClick = { vm.postMoment(text, image) }, enabled = (text.isNotBlank() || image != null) && !vm.loading) { Text("发表") }
                },
            )
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 120.dp), placeholder = { Text("这一刻的想法…") })
                Spacer(Modifier.size(12.dp))
                // Copied into a local val because image is a delegated var, which Kotlin cannot
                // smart-cast from Uri? to Uri.
                val img = image
                if (img == null) {
                    // The picker is limited to images, so videos cannot be chosen.
                    OutlinedButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                        Icon(Icons.Filled.Image, null)
                        Text("添加图片", Modifier.padding(start = 6.dp))
                    }
                } else {
                    // The preview is cropped to a 160 dp square; removing the image just resets
                    // the state to null, which brings the add button back.
                    AsyncImage(img, contentDescription = "已选图片", modifier = Modifier.size(160.dp), contentScale = ContentScale.Crop)
                    TextButton(onClick = { image = null }) { Text("移除图片") }
                }
            }
        }
    }
}

// ----- 我 -----

@Composable
private fun MeTab(vm: AppViewModel) {
    // Nothing is drawn on this tab while AppViewModel.self is null.
    val me = vm.self ?: return
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // A picked avatar is handed to uploadAvatar at once; a cancelled pick does nothing.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let { vm.uploadAvatar(it) } }
    val showMyQr = remember { mutableStateOf(false) }
    val showFriendRequestDialog = remember { mutableStateOf(false) }
    // Local copy of the read-receipts flag, recreated whenever AppViewModel.readReceiptsOn
    // changes, so it starts from the view model's value and follows later changes from it.
    val readReceipts = remember(vm.readReceiptsOn) { mutableStateOf(vm.readReceiptsOn) }
    val confirmLogout = remember { mutableStateOf(false) }
    // The shown ID falls back to the username when publicId is null; the same value keys the QR
    // bitmap below.
    val displayId = me.publicId ?: me.username
    // List content comes from MeListContent, built from the state holders above; a null invite
    // code is passed as an empty string.
    LazyColumn(
        Modifier.fillMaxSize(),
        content = MeListContent(vm, avatarPicker, me, displayId, clipboard, me.inviteCode.orEmpty(), showMyQr,
            showFriendRequestDialog, readReceipts, context, confirmLogout),
    )
    if (showMyQr.value) {
        // The bitmap is generated once per displayId while the dialog is shown; if myQrBitmap
        // returns null, the dialog shows only the caption.
        val qr = remember(displayId) { vm.myQrBitmap(512)?.asImageBitmap() }
        AlertDialog(
            onDismissRequest = { showMyQr.value = false },
            title = { Text("我的二维码") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    qr?.let { Image(it, contentDescription = "我的二维码图片", modifier = Modifier.size(240.dp)) }
                    Text("扫一扫上面的二维码,加我为好友", fontSize = 13.sp, color = Color.Gray)
                }
            },
            confirmButton = { TextButton(onClick = { showMyQr.value = false }) { Text("关闭") } },
        )
    }
    if (showFriendRequestDialog.value) {
        AlertDialog(
            onDismissRequest = DismissFriendRequestDialogAction(showFriendRequestDialog),
            title = { Text("加我为好友时") },
            text = {
                Column {
                    // The stored values are anyone, verify and none; each row and its radio button
                    // get helpers given that value and the dialog's state.
                    listOf("anyone" to "同意任何人", "verify" to "需要我确认", "none" to "拒绝所有人").forEach { (value, label) ->
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = UpdateFriendPermissionOptionAction(vm, value, showFriendRequestDialog)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Any stored value other than anyone or none counts as verify: an
                            // empty or unknown friendPermission shows 需要我确认 as selected.
                            RadioButton(
                                selected = vm.friendPermission == value || (value == "verify" && vm.friendPermission !in listOf("anyone", "none")),
                                onClick = UpdateFriendPermissionAction(vm, value, showFriendRequestDialog),
                            )
                            Text(label)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = DismissFriendRequestDialogAction(showFriendRequestDialog)) { Text("取消") } },
        )
    }
    // Logout asks for confirmation first; the confirm and cancel helpers share confirmLogout with
    // this dialog.
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = MeCancelLogoutAction(confirmLogout),
            title = { Text("退出登录") },
            text = { Text("确定退出当前账号吗?") },
            confirmButton = { TextButton(onClick = MeLogoutAction(vm, confirmLogout)) { Text("退出") } },
            dismissButton = { TextButton(onClick = MeCancelLogoutAction(confirmLogout)) { Text("取消") } },
        )
    }
}

/** MeListContent 的资料项:在列表项里画 MeHeaderItem。 */
internal fun LazyItemScope.meProfileItem(
    vm: AppViewModel, avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, me: User,
    displayId: String, clipboard: ClipboardManager, inviteCode: String,
): @Composable () -> Unit = { with(MeHeaderItem(vm, avatarPicker, me, displayId, clipboard, inviteCode)) { Content() } }

/** MeListContent 的菜单项:在列表项里画 MeMenuItem。 */
internal fun LazyItemScope.meActionsItem(
    vm: AppViewModel, showMyQr: MutableState<Boolean>, showFriendRequestDialog: MutableState<Boolean>,
    readReceipts: MutableState<Boolean>, context: Context,
): @Composable () -> Unit = { with(MeMenuItem(vm, showMyQr, showFriendRequestDialog, readReceipts, context)) { Content() } }

/**
 * Profile header: avatar, shown name, the ID with a copy button, and the invite code with its own
 * copy button when there is one.
 */
@Composable
internal fun MeProfileCard(
    vm: AppViewModel, avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, me: User,
    displayId: String, clipboard: ClipboardManager, inviteCode: String,
) {
    Row(Modifier.fillMaxWidth().padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tapping the avatar starts the image picker through AvatarPickerClick; onClickLabel gives
        // accessibility services a description of that action.
        Avatar(me.avatarUrl, me.shownName, 64.dp, Modifier.clickable(onClickLabel = "更换头像", onClick = AvatarPickerClick(avatarPicker)))
        Column(Modifier.padding(start = 16.dp)) {
            Text(me.shownName, style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("ID: $displayId", color = Color.Gray)
                IconButton(onClick = CopyDisplayIdAction(clipboard, displayId)) { Icon(Icons.Filled.ContentCopy, contentDescription = "复制ID") }
            }
            // The invite row is left out entirely for an empty invite code.
            if (inviteCode.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("邀请码: $inviteCode", color = Color.Gray)
                IconButton(onClick = CopyInviteCodeAction(clipboard, inviteCode)) { Icon(Icons.Filled.ContentCopy, contentDescription = "复制邀请码") }
            }
        }
    }
}

/**
 * Settings-style row with a title and optional grey trailing text; the row is always clickable,
 * with MeMenuRowNoOp as the default handler.
 */
@Composable
internal fun MeMenuRow(title: String, trailing: String? = null, onClick: () -> Unit = MeMenuRowNoOp) {
    // A null trailing passes null to ListItem, so no trailing slot is laid out.
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = trailing?.let { { Text(it, color = Color.Gray) } },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

// ----- 共用小组件 -----

@Composable
fun SectionTitle(text: String) {
    // Section headers use the theme's primary color and extra top padding to set the contact list
    // sections apart.
    Text(text, Modifier.padding(top = 16.dp, bottom = 4.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
}

/** 用户一行:头像、显示名(备注优先)、ID,右侧放 [trailing]。 */
@Composable
fun UserRow(user: User, trailing: @Composable () -> Unit = {}, onClick: (() -> Unit)? = null) {
    // clickable is attached only when onClick is given, and before padding, so the touch and
    // ripple area also covers the vertical padding.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.avatarUrl, user.shownName)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(user.shownName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Same ID rule as the Me tab: publicId, or the username when publicId is null.
            Text("ID: ${user.publicId ?: user.username}", fontSize = 12.sp, color = Color.Gray)
        }
        // Trailing content follows a weighted column, so it keeps its own width and the name is
        // ellipsized first.
        trailing()
    }
}

/** 圆形头像:有地址时加载图片,没有时显示名字的首字。 */
@Composable
private fun Avatar(url: String?, name: String, size: Dp = 44.dp, modifier: Modifier = Modifier) {
    // The clip keeps both the letter and any image inside the circle, with the container color
    // behind them.
    Box(
        modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // The first character of name is drawn first; an empty name gives an empty string, leaving
        // just the colored circle.
        Text(name.take(1), color = MaterialTheme.colorScheme.onPrimaryContainer)
        // With a url, the image is drawn on top of the letter at full size, so the letter shows
        // only where the image has not painted, such as while it loads.
        if (url != null) AsyncImage(url, contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
    }
}

/** 代码里按名字引用的图标。 */
fun XsIcon(name: String): ImageVector = when (name) {
    "photo_camera" -> Icons.Filled.PhotoCamera
    else -> Icons.Filled.Image
}
