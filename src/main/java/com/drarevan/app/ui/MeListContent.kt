/*
 * Fills a lazy list for the user's own profile screen with four items, in this order: the profile
 * header, the actions block, a divider and a logout button. Every value the items need is captured
 * in the constructor, and invoke only registers items on the scope it is given. The logout button
 * does not log out by itself. It sets the confirmation flag to true, and the actual logout or
 * cancel is left to whatever reads that flag.
 */
package com.drarevan.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel

internal class MeListContent(
    private val vm: AppViewModel,
    private val avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val me: User,
    private val displayId: String,
    private val clipboard: ClipboardManager,
    private val inviteCode: String,
    private val showMyQr: MutableState<Boolean>,
    private val showFriendRequestDialog: MutableState<Boolean>,
    private val readReceipts: MutableState<Boolean>,
    private val context: Context,
    private val confirmLogout: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        scope.item {
// The factory's result is called at once, so its content is emitted inside this item.
meProfileItem(vm, avatarPicker, me, displayId, clipboard, inviteCode).invoke()
        }
        scope.item {
// The dialog, QR and read-receipt states are passed as the same MutableState objects, so any
// changes made inside the block are visible to the caller.
meActionsItem(
                vm = vm,
                showMyQr = showMyQr,
                showFriendRequestDialog = showFriendRequestDialog,
                readReceipts = readReceipts,
                context = context
            ).invoke()
        }
        scope.item {
HorizontalDivider()
        }
        scope.item {
// A click only opens the confirmation step, so an accidental tap never logs out straight away.
TextButton(
              onClick = { confirmLogout.value = true },
              modifier = Modifier.fillMaxWidth()
            ) {
              // The label is drawn in the theme's error color.
              Text("退出登录", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
