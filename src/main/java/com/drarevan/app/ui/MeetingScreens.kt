/*
 * Renders the meeting flow in Compose, switching on the view model's stage between a lobby for
 * starting or joining, a joining spinner and the in-room screen. The lobby keeps its form fields
 * in local state and records which action is pending before it asks for camera, microphone and, on
 * Android 13 and later, notification permissions. The permission callback then starts or joins
 * through the view model. In the room, role strings decide which controls appear, local and remote
 * video tracks fill an adaptive grid of WebRTC renderers, and audio-only participants are listed
 * below. Errors travel through the view model's error field into a snackbar, which clears the
 * field once the snackbar is dismissed.
 */
package com.drarevan.app.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drarevan.app.meeting.MeetingStage
import com.drarevan.app.meeting.MeetingViewModel
import com.drarevan.app.vm.AppViewModel
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ===== 会议屏幕 =====
@Composable
fun MeetingHost(appVm: AppViewModel, onClose: () -> Unit) {
  // The view model comes from the nearest ViewModelStoreOwner, so stage, roster and media state
  // survive recomposition and are shared by every screen below that receives it.
  val vm: MeetingViewModel = viewModel()
  // 非大厅阶段拦截系统返回，不做任何处理
  BackHandler(enabled = vm.stage != MeetingStage.LOBBY, onBack = MeetingHostNoOp)
  // The stage alone picks the screen; any stage other than these three composes nothing here.
  when (vm.stage) {
    MeetingStage.LOBBY -> MeetingLobbyScreen(appVm, vm, onClose)
    MeetingStage.JOINING -> MeetingJoiningScreen()
    MeetingStage.IN_ROOM -> MeetingRoomScreen(vm, onClose)
    else -> Unit
  }
}

// ===== 约会开（发起 / 加入）=====
@Composable
private fun MeetingLobbyScreen(appVm: AppViewModel, vm: MeetingViewModel, onClose: () -> Unit) {
  // The snackbar state is remembered per lobby composition, so an error shown here is independent
  // of the room screen's own snackbar.
  val snack = remember { SnackbarHostState() }
  // The effect is keyed on the error text, and showSnackbar suspends until the snackbar is
  // dismissed, so the field is cleared only after the message has been shown. Clearing it restarts
  // the effect with null, which does nothing. A new error that arrives mid-display cancels the
  // effect and shows the new message instead.
  LaunchedEffect(vm.error) { vm.error?.let { snack.showSnackbar(it); vm.error = null } }
  val showHistory = remember { mutableStateOf(false) }
  val title = remember { mutableStateOf("") }
  val joinCode = remember { mutableStateOf("") }
  // The name is seeded once from the signed-in user. Because remember has no key, a later change
  // to appVm.self does not overwrite what the user typed.
  val display = remember { mutableStateOf(appVm.self?.displayName ?: "") }
  // 发起/加入前先申请摄像头与麦克风权限；授权后再执行实际动作
  val pendingAction = remember { mutableStateOf<Int>(0) } // 0 无 / 1 发起 / 2 加入
  // The result map covers every permission requested. Only camera and microphone must both be
  // true, so a denied notification permission does not block the meeting.
  val launcher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { res ->
    val ok = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).all { res[it] == true }
    // Setting vm.error routes the denial message through the snackbar effect above. Resetting
    // pendingAction means a later grant from another request cannot replay this action.
    if (!ok) { vm.error = "需要摄像头/麦克风权限才能发起或加入会议"; pendingAction.value = 0; return@rememberLauncherForActivityResult }
    // Code 1 starts a meeting and code 2 joins one. Any other value, including 0, dispatches
    // nothing.
    when (pendingAction.value) {
      // The title is trimmed and may be empty, since the field is optional.
      1 -> vm.createAndJoin(title.value.trim(), display.value.trim())
      // The code is only trimmed here, so a code typed with spaces (for example "123 456 789")
      // reaches joinExisting with its inner spaces intact.
      2 -> vm.joinExisting(joinCode.value.trim(), display.value.trim())
    }
    // The pending action is cleared after dispatch, so each permission grant runs at most one
    // action.
    pendingAction.value = 0
  }

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("约会开") },
        navigationIcon = { MeetingLobbyBackButton(onClose)() },
        actions = { MeetingLobbyHistoryAction(vm, showHistory)(this) },
      )
    },
    snackbarHost = { SnackbarHost(snack) },
  ) { pad ->
    Column(modifier = Modifier.fillMaxSize().padding(pad).padding(20.dp),
      verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      OutlinedTextField(display.value, NameInputChange(display), modifier = Modifier.fillMaxWidth(),
        label = { Text("你的显示名") }, singleLine = true)
      Spacer(Modifier.height(24.dp))
      Text("发起会议", style = MaterialTheme.typography.titleMedium)
      Spacer(Modifier.height(8.dp))
      OutlinedTextField(title.value, TitleInputChange(title), modifier = Modifier.fillMaxWidth(),
        label = { Text("会议标题（选填）") }, singleLine = true)
      Spacer(Modifier.height(10.dp))
      // Both buttons are disabled while vm.loading is true, which prevents a second create or join
      // from starting during one in progress.
      Button(onClick = RequestPermissionAction(launcher, pendingAction), modifier = Modifier.fillMaxWidth(), enabled = !vm.loading) { Text("立即开会") }

      Spacer(Modifier.height(28.dp))
      HorizontalDivider()
      Spacer(Modifier.height(24.dp))
      Text("加入会议", style = MaterialTheme.typography.titleMedium)
      Spacer(Modifier.height(8.dp))
      OutlinedTextField(joinCode.value, JoinCodeInputChange(joinCode), modifier = Modifier.fillMaxWidth(),
        label = { Text("会议号（0-9 共 9 位）") }, singleLine = true)
      Spacer(Modifier.height(10.dp))
      // Code 2 tells the permission callback to call joinExisting with the entered code once both
      // permissions are granted.
      OutlinedButton(onClick = { requestAndRun(launcher, pendingAction, 2) }, modifier = Modifier.fillMaxWidth(), enabled = !vm.loading) { Text("加入") }

      // The spinner appears below the form, centred horizontally, for as long as the view model
      // reports loading.
      if (vm.loading) {
        Spacer(Modifier.height(20.dp))
        CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
      }
    }
  }
  // The history page is composed after the lobby scaffold while the flag is set. Closing it clears
  // historyDetail as well, so reopening starts from the list rather than the last detail.
  if (showHistory.value) MeetingHistoryScreen(vm) { showHistory.value = false; vm.historyDetail = null }
}

// 申请权限后执行动作；Android 13+ 同时申请通知权限
internal fun requestAndRun(
  launcher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  pendingAction: MutableState<Int>,
  code: Int,
) {
  // The code must be stored before launch, because the permission callback reads pendingAction to
  // decide what to run.
  pendingAction.value = code
  // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
  // request just camera and microphone.
  val extra = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray<String>()
  // For example, on API 34 with code 1 the array is camera, record-audio and post-notifications.
  // The callback then creates the meeting if the first two are granted.
  launcher.launch(
    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) + extra,
  )
}

/** 会议号按 3 位一组显示,如 "123 456 789"。 */
private fun formatJoinCodeDisplay(code: String): String = code.chunked(3).joinToString(" ")

// 历史会议列表与会议详情
@Composable
private fun MeetingHistoryScreen(vm: MeetingViewModel, onClose: () -> Unit) {
  // A selected detail takes over the whole page and returns early, so the list branch below never
  // composes at the same time.
  val detail = vm.historyDetail
  if (detail != null) {
    Scaffold(
      topBar = {
        TopAppBar(
          title = { Text(detail.title.takeIf { it.isNotBlank() } ?: "会议详情") },
          navigationIcon = {
            IconButton(onClick = { vm.historyDetail = null }) {
              // This back arrow clears only historyDetail, which returns to the list; the list's
              // own back arrow calls onClose.
              Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
            }
          },
        )
      },
    ) { pad ->
      LazyColumn(modifier = Modifier.fillMaxSize().padding(pad)) {
        item {
          Column(Modifier.padding(16.dp)) {
            // A null end time yields the in-progress wording from formatMeetingTimeRange.
            Text(formatMeetingTimeRange(detail.createdAtMs, detail.endedAtMs),
              color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            // The count is the number of participant entries, so the same name joining twice
            // counts as two attendances.
            Text("共 ${detail.participants.size} 次出席")
          }
          HorizontalDivider()
        }
        items(detail.participants) { t ->
          Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Each entry's join time is formatted as hours, minutes and seconds in the device's
            // default locale and time zone.
            Text(t.displayName + "  ·  " +
              SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(t.joinedAtMs)),
              style = MaterialTheme.typography.labelMedium,
              color = MaterialTheme.colorScheme.primary)
            // Unknown role strings fall back to the viewer label.
            Text(roleLabel(t.role), modifier = Modifier.padding(top = 2.dp))
          }
          HorizontalDivider()
        }
      }
    }
    return
  }
  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("会议历史") },
        navigationIcon = {
          IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        },
      )
    },
  ) { pad ->
    when {
      // Loading is checked before emptiness, so an empty list that is still loading shows the
      // spinner instead of the no-records text.
      vm.historyLoading -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
      }
      // Once loading ends with nothing returned, a centred placeholder replaces the list.
      vm.history.isEmpty() -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
        Text("暂无会议记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
      else -> LazyColumn(modifier = Modifier.fillMaxSize().padding(pad), content = MeetingHistoryListContent(vm))
    }
  }
}

/**
 * Formats a start time and a duration in whole minutes. Example: startedAt 0 and endedAt 150000
 * give 150000 / 60000 = 2, because integer division drops the remaining 30 seconds.
 */
internal fun formatMeetingTimeRange(startedAt: Long, endedAt: Long?): String {
  // The pattern has no year, so meetings from different years on the same day and time read
  // identically.
  val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
  val s = fmt.format(Date(startedAt))
  return if (endedAt == null) "$s 起(进行中或未正常结束)"
  else {
    // An end time earlier than the start would give a negative duration, so it is clamped to 0
    // minutes.
    val mins = ((endedAt - startedAt) / 60000).coerceAtLeast(0)
    "$s,时长 $mins 分钟"
  }
}

@Composable
private fun MeetingJoiningScreen() {
  // A static spinner shown while the stage is JOINING; it takes no input.
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      CircularProgressIndicator()
      Spacer(Modifier.height(12.dp))
      Text("正在加入会议…")
    }
  }
}

// ===== 会议中（多人网格视频 + 控制条 + 点名 + 成员）=====
@Composable
private fun MeetingRoomScreen(vm: MeetingViewModel, onClose: () -> Unit) {
  val snack = remember { SnackbarHostState() }
  // This uses the same show-then-clear error pattern as the lobby, keyed on vm.error.
  LaunchedEffect(vm.error) { vm.error?.let { snack.showSnackbar(it); vm.error = null } }
  var showRoster by remember { mutableStateOf(false) }
  // 主持人/嘉宾可控制麦克风、摄像头与免提
  val isPublisher = vm.role == "host" || vm.role == "panelist"
  // The context is captured during composition so the share click handler can reach the clipboard
  // service.
  val context = LocalContext.current

  Scaffold(
    topBar = {
      TopAppBar(
        title = {
          Column {
            Text("约会开")
            // A null meeting code formats as an empty string. The member count is the roster size,
            // which may differ from the number of video tiles.
            Text(
              "会议号 ${formatJoinCodeDisplay(vm.code ?: "")}  ·  ${roleLabel(vm.role)}  ·  参会者 ${vm.roster.size}",
              style = MaterialTheme.typography.labelSmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
          }
        },
        actions = {
          IconButton(onClick = {
            val text = "会议号：${formatJoinCodeDisplay(vm.code ?: "")}\n会议号已复制，约会开 App 内输入加入。如未安装 App，请访问：https://meeting-app.example"
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("会议号", text))
          }) { Icon(Icons.Default.Share, "分享会议号") }
          IconButton(onClick = { showRoster = true }) { Icon(Icons.Default.People, "成员") }
        },
      )
    },
    bottomBar = {
      // 底部控制条
      Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // 主持人/嘉宾：麦克风/摄像头/免提（观众不展示）
        if (isPublisher) {
          // The mic button is highlighted while muted, so the active colour signals that the
          // microphone is off.
          MeetingCtlIcon(
            icon = if (vm.micMuted) Icons.Default.MicOff else Icons.Default.Mic,
            label = if (vm.micMuted) "已静音" else "静音",
            active = vm.micMuted,
            onClick = { vm.toggleMute() },
          )
          // The flip control appears only while the camera is on, since there is no local capture
          // to switch otherwise.
          if (vm.cameraOn) {
            MeetingCtlIcon(Icons.Default.VideocamOff, "关闭摄像头", onClick = { vm.disableCamera() })
            MeetingCtlIcon(Icons.Default.Cameraswitch, "翻转", onClick = { vm.switchCamera() })
          } else {
            MeetingCtlIcon(Icons.Default.Videocam, "开启摄像头", onClick = { vm.enableCamera() })
          }
          // The speaker button uses the same highlight rule as the mic button, lit while the
          // speakerphone is on.
          MeetingCtlIcon(
            icon = Icons.Default.VolumeUp,
            label = if (vm.speakerOn) "免提开" else "免提",
            active = vm.speakerOn,
            onClick = { vm.toggleSpeaker() },
          )
        }
        // Only the exact role "viewer" gets the raise-hand button. It is disabled once handRaised
        // is true, so it cannot be pressed again from here.
        if (vm.role == "viewer") {
          MeetingCtlText(
            if (vm.handRaised) "已举手" else "举手",
            enabled = !vm.handRaised,
            onClick = { vm.raiseHand() },
          )
        }
        // leave runs before onClose so the view model tears down the session while this screen
        // still exists.
        MeetingCtlIcon(Icons.Default.CallEnd, "离开", danger = true, onClick = { vm.leave(); onClose() })
        // Ending the meeting is offered only to the host and, like leaving, closes the screen
        // right after the call.
        if (vm.role == "host") {
          MeetingCtlText("结束会议", danger = true, onClick = { vm.endMeeting(); onClose() })
        }
      }
    },
    snackbarHost = { SnackbarHost(snack) },
  ) { pad ->
    Column(modifier = Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start) {
      // SFU 错误横幅
      vm.sfuError?.let { msg ->
        Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.errorContainer) {
          // The SFU error banner sits above the grid and stays until sfuError becomes null.
          Text(msg, modifier = Modifier.padding(8.dp))
        }
      }
      // 视频网格（自适应列数）
      val participants = buildList<Pair<String, VideoTrack>> {
        // "__self__" is the local tile's key. Remote keys are anon ids, so they cannot collide
        // with it unless a remote id equals that literal.
        vm.localVideo?.let { add("__self__" to it) }
        // The local tile is added first, so it always leads the grid, and remote tiles follow in
        // map iteration order.
        for ((uid, track) in vm.remoteVideoTiles) add(uid to track)
      }
      // With no local or remote video the grid is replaced by a placeholder that takes the same
      // weighted space.
      if (participants.isNotEmpty()) {
        LazyVerticalGrid(
          columns = GridCells.Adaptive(150.dp),
          modifier = Modifier.weight(1f).fillMaxWidth(),
          contentPadding = PaddingValues(10.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Keying by id keeps each tile's renderer bound to the same participant when the list
          // changes order. A remote id missing from the roster shows its first six characters,
          // e.g. "abcdef123" becomes "abcdef…".
          items(participants, key = { it.first }) { (uid, track) ->
            // __self__ 用自己名，否则从 vm.roster 查（没了就只显示 id 片段）
            val name = if (uid == "__self__") vm.displayNameOf(vm.selfAnonId)
                       else vm.roster.find { p -> p.anonId == uid }?.displayName
                            ?: "${uid.take(6)}…"
            // 与成员名单使用同一匹配键（anonId）；本机前摄画面镜像显示
            MeetingVideoTile(
              name, track,
              mirror = uid == "__self__" && vm.usingFrontCamera, egl = vm.eglContext(),
            )
          }
        }
      } else {
        // The placeholder uses weight(1f) so the audio-only list below keeps its position at the
        // bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
          Text("暂无参会者开启摄像头", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
      }
      // 仅音频的参会者
      if (vm.remoteAudioOnlyIds.isNotEmpty()) {
        // The divider separates the audio-only list from the video area and appears only when that
        // list is non-empty.
        HorizontalDivider()
        // The audio-only list is capped at 160 dp high and scrolls within that, so the grid keeps
        // most of the screen.
        LazyColumn(modifier = Modifier.heightIn(max = 160.dp).fillMaxWidth()) {
          // The ids are copied to a list for items(), and each row is keyed by its id; names fall
          // back to the same six-character form as the video tiles.
          items(vm.remoteAudioOnlyIds.toList(), key = { it }) { uid ->
            val name = vm.roster.find { p -> p.anonId == uid }?.displayName
              ?: "${uid.take(6)}…"
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
              verticalAlignment = Alignment.CenterVertically) {
              Icon(Icons.Default.HeadsetMic, null,
                modifier = Modifier.padding(end = 10.dp))
              Text(name)
            }
          }
        }
      }
    }
  }
  // The roster page is composed after the room scaffold while showRoster is true, and its back
  // arrow resets the flag.
  if (showRoster) MeetingRosterScreen(vm) { showRoster = false }
}

/**
 * Each tile is a black 4:3 box with rounded corners; video fills it and the name sits on top.
 */
@Composable
private fun MeetingVideoTile(label: String, track: VideoTrack?, mirror: Boolean,
                             egl: EglBase.Context?, modifier: Modifier = Modifier) {
  Box(
    modifier = modifier
      .aspectRatio(4f / 3f)
      .clip(RoundedCornerShape(12.dp))
      .background(Color.Black),
    contentAlignment = Alignment.TopStart,
  ) {
    // A renderer is created only when both a track and an EGL context exist; otherwise the tile
    // shows just the black box and label.
    if (track != null && egl != null) {
      // The factory initialises the renderer once. update re-applies the mirror flag and detaches
      // before attaching, so repeated updates leave one sink; onRelease detaches and releases the
      // renderer when the tile leaves composition.
      AndroidView(
        factory = { ctx ->
          SurfaceViewRenderer(ctx).apply {
            // Rendering settings are applied once in the factory; mirror is applied again in
            // update, so a camera flip reaches the existing renderer.
            init(egl, null)
            // The mirror flag set here covers the first frame, and update keeps it current after a
            // camera flip.
            setMirror(mirror)
            // The hardware scaler lets the surface scale frames to the tile size.
            setEnableHardwareScaler(true)
            // Aspect-fill crops frames that are not 4:3 instead of letterboxing them inside the
            // tile.
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
          }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { renderer ->
          track.removeSink(renderer)
          renderer.release()
        },
        // 重新绑定渲染器，避免重复添加同一 sink
        update = { renderer ->
          renderer.setMirror(mirror)
          track.removeSink(renderer)
          track.addSink(renderer)
        },
      )
    }
    // The label is drawn after the video so it stays on top, on a translucent dark pill in the
    // bottom-left corner.
    Text(
      label,
      color = Color.White,
      fontSize = 12.sp,
      modifier = Modifier
        .align(Alignment.BottomStart)
        .padding(8.dp)
        .background(Color(0x99000000), RoundedCornerShape(6.dp))
        .padding(horizontal = 8.dp, vertical = 3.dp),
    )
  }
}

@Composable
private fun MeetingRosterScreen(vm: MeetingViewModel, onClose: () -> Unit) {
  // The title counts roster entries, the same figure shown in the room header.
  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("参会 ${vm.roster.size} 人") },
        navigationIcon = {
          IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        },
      )
    },
  ) { pad ->
    LazyColumn(modifier = Modifier.fillMaxSize().padding(pad)) {
      MeetingRosterListBuilder(vm)
    }
  }
}

/**
 * Maps role strings to display labels; any string other than host or panelist, including an
 * unrecognised one, is shown as the viewer label.
 */
internal fun roleLabel(role: String): String = when (role) {
  "host" -> "主持人"
  "panelist" -> "嘉宾"
  else -> "观众"
}

// ===== 小组件 =====
@Composable
private fun MeetingCtlIcon(
  icon: ImageVector,
  label: String,
  danger: Boolean = false,
  active: Boolean = false,
  onClick: () -> Unit,
) {
  // An icon button of 52 dp sits above a small caption that repeats the label, which also serves
  // as the icon's content description.
  Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
    FilledIconButton(
      onClick = onClick,
      modifier = Modifier.size(52.dp),
      colors = IconButtonDefaults.filledIconButtonColors(
        containerColor = when {
          // danger is checked first, so a button marked both danger and active is always red with
          // white content.
          danger -> Color(0xFFE53935)
          // Active buttons use the primary colour pair; inactive ones use the muted
          // surface-variant pair.
          active -> MaterialTheme.colorScheme.primary
          else -> MaterialTheme.colorScheme.surfaceVariant
        },
        contentColor = when {
          danger -> Color.White
          active -> MaterialTheme.colorScheme.onPrimary
          else -> MaterialTheme.colorScheme.onSurfaceVariant
        },
      ),
    ) { Icon(icon, label, modifier = Modifier.size(22.dp)) }
    Spacer(Modifier.height(4.dp))
    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
  }
}

@Composable
private fun MeetingCtlText(label: String, danger: Boolean = false, enabled: Boolean = true,
                           onClick: () -> Unit) {
  // A danger button uses the same fixed red as the icon buttons; when enabled is false, the
  // button's default disabled colours apply instead.
  Button(
    onClick = onClick,
    enabled = enabled,
    colors = ButtonDefaults.buttonColors(
      containerColor = if (danger) Color(0xFFE53935) else MaterialTheme.colorScheme.primary,
    ),
  ) {
    Text(label)
  }
}
