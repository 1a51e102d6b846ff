package com.drarevan.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.text.format.Formatter
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.drarevan.app.DrarevanApplication
import com.drarevan.app.data.CallRecord
import com.drarevan.app.data.ChatMessage
import com.drarevan.app.data.Conversation
import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel
import com.drarevan.app.vm.ChatProtocol
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

// ===== 聊天界面:聊天页、消息气泡、图片选择器、拍照,以及通话界面 =====

private val EMOJIS = listOf("😀", "😂", "😊", "😍", "😘", "😜", "😎", "😭", "😡", "😱", "🤔", "🙏",
    "👍", "👎", "👏", "💪", "🎉", "❤️", "💔", "🌹", "☕", "🍺", "🔥", "✅")

private fun granted(ctx: Context, vararg perms: String) =
    perms.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

@Composable
fun ChatScreen(vm: AppViewModel, conv: Conversation) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val input = remember(conv) { mutableStateOf("") }
    val showEmoji = remember { mutableStateOf(false) }
    val showPlus = remember { mutableStateOf(false) }
    val voiceMode = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val recallTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val showClearConfirm = remember { mutableStateOf(false) }
    val pendingCamUri = remember { mutableStateOf<Uri?>(null) }
    val peer = if (conv.isGroup) null else vm.friends.firstOrNull { it.id == conv.id }
    val notifPerms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()

    // 通话:权限结果回来后开始呼叫;顶栏只申请了通知权限时,再补申请麦克风(视频加摄像头)
    fun callLauncherResult(video: Boolean, launcher: () -> ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) = { r: Map<String, Boolean> ->
        val need = if (video) arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) else arrayOf(Manifest.permission.RECORD_AUDIO)
        when {
            granted(ctx, *need) -> vm.startCall(peer ?: User(conv.id, "", conv.title), video)
            need.none { it in r } -> launcher().launch(need + notifPerms)
            else -> vm.error = if (video) "需要摄像头和麦克风权限" else "需要麦克风权限"
        }
    }
    lateinit var micLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
    lateinit var videoLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
    micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), callLauncherResult(false) { micLauncher })
    videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), callLauncherResult(true) { videoLauncher })
    // 录音权限:只申请,授权后再点一次话筒才录(VoiceRecordAction)
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        pendingCamUri.value?.takeIf { ok }?.let { vm.sendCameraShot(it) }
        pendingCamUri.value = null
    }
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (!ok) vm.error = "需要相机权限"
    }
    val galleryPerm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    val galleryPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) vm.openImagePicker() else vm.error = "需要相册权限"
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { vm.sendFile(it) } }

    val listState = rememberLazyListState()
    LaunchedEffect(vm.messages.size) { if (vm.messages.isNotEmpty()) listState.scrollToItem(vm.messages.lastIndex) }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().imePadding()) {
            TopAppBar(
                title = { Text(conv.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = { vm.backFromChat() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
                actions = { TopBarActions(conv, vm, micLauncher, notifPerms, videoLauncher, showClearConfirm)(this) },
            )
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().pointerInput(Unit, TapPanelsDetector(showEmoji, showPlus)),
                state = listState,
                content = ChatScreenLazyColumn(vm.messages, conv, vm, peer, vm.peerRead, videoLauncher, notifPerms, micLauncher, deleteTarget),
            )
            // 输入栏:语音/文字切换、输入框或录音按钮、表情、加号或发送
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = VoiceToggleAction(voiceMode, showEmoji, showPlus)) { VoiceIcon(voiceMode)() }
                if (voiceMode.value) {
                    Button(onClick = VoiceRecordAction(ctx, vm, micPermLauncher), modifier = Modifier.weight(1f)) { VoiceHint(vm)(this) }
                } else {
                    OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), placeholder = { Text("发消息") }, maxLines = 4)
                }
                IconButton(onClick = EmojiToggleClick(showEmoji, showPlus)) {
                    Icon(Icons.Filled.EmojiEmotions, contentDescription = "表情", tint = MaterialTheme.colorScheme.primary)
                }
                if (input.value.isNotBlank() && !voiceMode.value) {
                    Button(onClick = SendClick(vm, input, showEmoji, showPlus)) { Text("发送") }
                } else {
                    IconButton(onClick = PlusToggleClick(showPlus, showEmoji)) {
                        Icon(Icons.Filled.AddCircle, contentDescription = "更多", tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            if (showEmoji.value) {
                LazyVerticalGrid(GridCells.Fixed(8), Modifier.fillMaxWidth().height(180.dp).padding(8.dp)) {
                    items(EMOJIS.size) { i ->
                        Text(EMOJIS[i], fontSize = 26.sp, modifier = Modifier.padding(6.dp).clickable { InsertEmojiText(input)(EMOJIS[i]) })
                    }
                }
            }
            if (showPlus.value) {
                val actions = listOf(
                    PlusAction(Icons.Filled.Photo, "相册", GalleryPermissionClick(galleryPermLauncher, galleryPerm, showPlus)),
                    PlusAction(Icons.Filled.PhotoCamera, "拍照", CameraClick(ctx, cameraPermLauncher, showPlus, vm, ctx, pendingCamUri, cameraLauncher)),
                    PlusAction(Icons.Filled.AttachFile, "文件", AttachFileAction(filePicker, showPlus)),
                ) + if (conv.isGroup) emptyList() else listOf(
                    PlusAction(Icons.Filled.Phone, "语音通话", MicPermissionClick(micLauncher, notifPerms, showPlus)),
                    PlusAction(Icons.Filled.Videocam, "视频通话", VideoPermissionClick(videoLauncher, notifPerms, showPlus)),
                )
                Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    actions.forEach { a ->
                        Column(Modifier.clickable(onClick = a.onClick).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(a.icon, contentDescription = null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.primary)
                            Text(a.label, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }

    // 长按消息:复制(文字)、撤回(自己的)、删除
    deleteTarget.value?.let { tgt ->
        AlertDialog(
            onDismissRequest = ChatScreenCancelDelete(deleteTarget),
            title = { Text("消息操作") },
            text = {
                Column {
                    if (tgt.type == ChatProtocol.TEXT && !tgt.recalled)
                        TextButton(onClick = ChatScreenCopyMessage(clipboard, tgt, vm, deleteTarget)) { Text("复制") }
                    if (tgt.fromMe && !tgt.recalled)
                        TextButton(onClick = ChatScreenRecallAndClose(tgt, recallTarget, deleteTarget)) { Text("撤回") }
                    TextButton(onClick = ChatScreenDeleteMessage(vm, conv, tgt, deleteTarget)) { Text("删除") }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = ChatScreenCancelDelete(deleteTarget)) { Text("取消") } },
        )
    }
    recallTarget.value?.let { tgt ->
        AlertDialog(
            onDismissRequest = ChatScreenCancelRecall(recallTarget),
            title = { Text("撤回消息") },
            text = { Text("撤回后双方都将看不到这条消息") },
            confirmButton = { TextButton(onClick = ChatScreenRecallMessage(vm, conv, tgt, recallTarget)) { Text("确定撤回") } },
            dismissButton = { TextButton(onClick = ChatScreenCancelRecall(recallTarget)) { Text("取消") } },
        )
    }
    if (showClearConfirm.value) {
        AlertDialog(
            onDismissRequest = { showClearConfirm.value = false },
            title = { Text("清空聊天记录") },
            text = { Text("只清空本机上与「${conv.title}」的聊天记录") },
            confirmButton = { TextButton(onClick = { vm.clearChat(conv); showClearConfirm.value = false }) { Text("清空") } },
            dismissButton = { TextButton(onClick = { showClearConfirm.value = false }) { Text("取消") } },
        )
    }
}

/** 正文里的 http(s) 链接。 */
private val URL_RE = Regex("""https?://[^\s，。]+""")

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    msg: ChatMessage,
    senderName: String?,
    displayName: String,
    avatarUrl: String?,
    readText: String?,
    onDelete: () -> Unit = MessageBubbleNoLongClick,
    onAgree: ((Boolean) -> Unit)? = null,
) {
    if (msg.recalled) {
        Text(ChatProtocol.preview(msg), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.fillMaxWidth().combinedClickable(onClick = MessageBubbleNoClick, onLongClick = onDelete).padding(8.dp),
            textAlign = TextAlign.Center)
        return
    }
    val uriHandler = LocalUriHandler.current
    val ctx = LocalContext.current
    // 语音播放:一条消息一个播放器,离开时释放
    val player = remember(msg) { arrayOfNulls<MediaPlayer>(1) }
    val playing = remember(msg) { mutableStateOf(false) }
    DisposableEffect(msg) { AudioPlayerDisposable(player) }
    val record = if (msg.type == ChatProtocol.CALL) CallRecord.parse(msg.text) else null
    val onClick: () -> Unit = when (msg.type) {
        ChatProtocol.FILE, ChatProtocol.IMAGE -> { { msg.mediaUrl?.let { runCatching { uriHandler.openUri(it) } } } }
        ChatProtocol.CALL -> { { if (record != null) onAgree?.invoke(record.video) } }
        ChatProtocol.VOICE -> { {
            player[0]?.let { runCatching { it.release() } }
            player[0] = null
            if (playing.value) playing.value = false
            else msg.mediaUrl?.let { url ->
                val p = MediaPlayer().also { player[0] = it }
                runCatching {
                    p.setDataSource(url)
                    p.setOnCompletionListener { playing.value = false }
                    p.setOnPreparedListener { it.start() }
                    p.prepareAsync()
                    playing.value = true
                }.onFailure { p.release(); player[0] = null }
            }
        } }
        else -> MessageBubbleNoClick
    }
    val mine = msg.fromMe
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        if (!mine) ChatAvatar(displayName, avatarUrl)
        Column(Modifier.padding(horizontal = 8.dp).weight(1f, fill = false), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            senderName?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline) }
            val bubble = Modifier.clip(RoundedCornerShape(10.dp))
                .background(if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
                .combinedClickable(onClick = onClick, onLongClick = onDelete)
            when (msg.type) {
                ChatProtocol.IMAGE -> AsyncImage(msg.mediaUrl, contentDescription = "图片",
                    modifier = bubble.sizeIn(maxWidth = 180.dp, maxHeight = 240.dp), contentScale = ContentScale.Fit)
                ChatProtocol.FILE -> Row(bubble.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, Modifier.size(32.dp))
                    Column(Modifier.padding(start = 8.dp)) {
                        Text(msg.fileName ?: "文件")
                        Text(Formatter.formatShortFileSize(ctx, msg.fileSize), style = MaterialTheme.typography.bodySmall)
                    }
                }
                ChatProtocol.VOICE -> Row(bubble.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (playing.value) Icons.Filled.Stop else Icons.Filled.PlayArrow, contentDescription = if (playing.value) "停止播放" else "播放语音")
                    Text("${ChatProtocol.voiceSeconds(msg)}″", Modifier.padding(start = 4.dp, end = 24.dp))
                }
                ChatProtocol.CALL -> Row(bubble.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (record?.video == true) Icons.Filled.Videocam else Icons.Filled.Call, contentDescription = null, Modifier.size(18.dp))
                    // 谁是主叫按记录的种类定(VM 的 callRecordLabel 用 CallRecord.label 算好)
                    Text((ctx.applicationContext as DrarevanApplication).appVm.callRecordLabel(msg), Modifier.padding(start = 6.dp))
                }
                else -> {
                    val links = URL_RE.findAll(msg.text).map { TextLink(it.range.first, it.range.last + 1, it.value) }.toList()
                    val text = buildAnnotatedString {
                        append(msg.text)
                        links.forEach { l ->
                            addLink(LinkAnnotation.Url(l.url, TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary,
                                textDecoration = TextDecoration.Underline))), l.start, l.end)
                        }
                    }
                    Text(text, bubble.padding(horizontal = 12.dp, vertical = 8.dp))
                }
            }
            readText?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline) }
        }
        if (mine) ChatAvatar(displayName, avatarUrl)
    }
}

@Composable
private fun ChatAvatar(name: String, url: String?) {
    val m = Modifier.size(40.dp).clip(CircleShape)
    if (url != null) AsyncImage(url, contentDescription = name, modifier = m, contentScale = ContentScale.Crop)
    else Box(m.background(MaterialTheme.colorScheme.primary), contentAlignment = Alignment.Center) {
        Text(name.take(1), color = MaterialTheme.colorScheme.onPrimary)
    }
}

@Composable
fun ImagePickerScreen(vm: AppViewModel) {
    val items = vm.galleryImages
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopAppBar(title = { Text("选择图片") }, navigationIcon = { ImagePickerTopBarAction(vm)() })
            if (items.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("没有图片", color = MaterialTheme.colorScheme.outline) }
            } else {
                LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize()) {
                    items(
                        count = items.size,
                        key = ImagePickerKeyItems({ it.toString() }, items),
                        span = ImagePickerSpanItems({ _, _ -> GridItemSpan(1) }, items),
                        contentType = ImagePickerContentTypeItems(ImagePickerNoContentType, items),
                    ) { index -> ImagePickerItemContent(items, vm)(this, index) }
                }
            }
        }
    }
}

/** 拍照:相机把照片写进 VM 给的 FileProvider 地址,拍好后由 cameraLauncher 的回调发出。 */
fun launchCamera(vm: AppViewModel, ctx: Context, pendingCamUri: MutableState<Uri?>, cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>) {
    val uri = vm.newCameraUri()
    pendingCamUri.value = uri
    // 没有相机应用时 launch 会抛 ActivityNotFoundException
    runCatching { cameraLauncher.launch(uri) }.onFailure { pendingCamUri.value = null; vm.error = "无法打开相机" }
}

@Composable
fun CallScreen(vm: AppViewModel) {
    val ctx = LocalContext.current
    val state = vm.callState
    val video = vm.callVideo
    // 接通后每秒加一:通话时长,也借它每秒刷新质量行(callStats 由界面轮询)
    val elapsed = remember { mutableStateOf(0) }
    if (state == "connected") LaunchedEffect(Unit, ElapsedTimer(elapsed))
    val acceptLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val need = if (video) arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) else arrayOf(Manifest.permission.RECORD_AUDIO)
        if (granted(ctx, *need)) vm.acceptCall() else vm.error = if (video) "需要摄像头和麦克风权限" else "需要麦克风权限"
    }
    Surface(Modifier.fillMaxSize(), color = Color(0xFF202124), contentColor = Color.White) {
        Box(Modifier.fillMaxSize()) {
            if (video) {
                CallVideo(vm, vm.remoteVideoTrack, mirror = false, Modifier.fillMaxSize())
                CallVideo(vm, vm.localVideoTrack, mirror = vm.callFrontCamera, Modifier.align(Alignment.TopEnd).padding(16.dp).size(110.dp, 150.dp))
            }
            Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(48.dp))
                Text(vm.callPeer?.shownName.orEmpty(), style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(8.dp))
                Text(when (state) {
                    "outgoing" -> "正在等待对方接听…"
                    "incoming" -> if (video) "邀请你视频通话" else "邀请你语音通话"
                    "connecting" -> "连接中…"
                    else -> CallRecord.formatDur(elapsed.value)
                })
                // 通话质量行
                if (state == "connected") vm.callStats?.let { s ->
                    Text("${s.verdict()} · 丢包 ${"%.1f".format(s.lossPercent)}% · 抖动 ${"%.0f".format(s.jitterMs)}ms · ${s.candidateType}",
                        style = MaterialTheme.typography.bodySmall, color = Color(0xFFBDBDBD))
                }
                Spacer(Modifier.weight(1f))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    if (state == "incoming") {
                        CallButton(Icons.Filled.CallEnd, "拒绝", Color(0xFFE53935)) { vm.rejectCall() }
                        CallButton(Icons.Filled.Call, "接听", Color(0xFF43A047)) {
                            val perms = (if (video) arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) else arrayOf(Manifest.permission.RECORD_AUDIO)) +
                                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray())
                            acceptLauncher.launch(perms)
                        }
                    } else {
                        CallButton(if (vm.callMuted) Icons.Filled.MicOff else Icons.Filled.Mic, if (vm.callMuted) "取消静音" else "静音",
                            if (vm.callMuted) Color.White else Color(0x33FFFFFF)) { vm.toggleCallMute() }
                        CallButton(Icons.AutoMirrored.Filled.VolumeUp, if (vm.callSpeaker) "关闭免提" else "免提",
                            if (vm.callSpeaker) Color.White else Color(0x33FFFFFF)) { vm.toggleCallSpeaker() }
                        if (video) CallButton(Icons.Filled.Cameraswitch, "切换摄像头", Color(0x33FFFFFF)) { vm.switchCallCamera() }
                        CallButton(Icons.Filled.CallEnd, "挂断", Color(0xFFE53935)) { vm.hangUp() }
                    }
                }
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

@Composable
private fun CallButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(onClick = onClick, modifier = Modifier.size(64.dp),
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = color,
                contentColor = if (color == Color.White) Color.Black else Color.White)) {
            Icon(icon, contentDescription = label)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}

/** 通话视频画面(同 MeetingVideoTile):SurfaceViewRenderer 接上视频轨道。 */
@Composable
private fun CallVideo(vm: AppViewModel, track: VideoTrack?, mirror: Boolean, modifier: Modifier) {
    if (track == null) return
    val egl = remember { vm.callEglContext() }
    key(track) { AndroidView(
        factory = { c ->
            SurfaceViewRenderer(c).apply {
                init(egl, null)
                setMirror(mirror)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            }
        },
        modifier = modifier,
        onRelease = { r -> track.removeSink(r); r.release() },
        update = { r -> r.setMirror(mirror); track.removeSink(r); track.addSink(r) },
    ) }
}
