package com.drarevan.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import com.drarevan.app.data.Moment
import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel

@Composable fun MainScaffold(vm: AppViewModel) {}
@Composable fun PostMomentScreen(vm: AppViewModel) {}
@Composable internal fun MomentCard(vm: AppViewModel, moment: Moment) {}
@Composable internal fun MeProfileCard(
    vm: AppViewModel, avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, me: User,
    displayId: String, clipboard: ClipboardManager, inviteCode: String,
) {}
@Composable internal fun MeMenuRow(title: String, trailing: String? = null, onClick: () -> Unit = MeMenuRowNoOp) {}
internal fun meProfileItem(
    vm: AppViewModel, avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, me: User,
    displayId: String, clipboard: ClipboardManager, inviteCode: String,
): @Composable () -> Unit = {}
internal fun meActionsItem(
    vm: AppViewModel, showMyQr: MutableState<Boolean>, showFriendRequestDialog: MutableState<Boolean>,
    readReceipts: MutableState<Boolean>, context: Context,
): @Composable () -> Unit = {}
@Composable fun SectionTitle(text: String) {}
@Composable fun UserRow(user: User, trailing: @Composable () -> Unit = {}) {}
fun XsIcon(name: String): ImageVector = Icons.Filled.PhotoCamera
