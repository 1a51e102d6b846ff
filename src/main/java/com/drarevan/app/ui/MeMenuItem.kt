/*
 * Renders the settings menu entry of a lazy list as a surface with six rows, followed by an 8 dp
 * gap. Rows set view-model flags, set caller-owned MutableState flags that other code reads to
 * open dialogs, flip the read-receipt setting, or open the system notification settings.
 */
package com.drarevan.app.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarevan.app.vm.AppViewModel

internal class MeMenuItem(
    private val vm: AppViewModel,
    private val showMyQr: MutableState<Boolean>,
    private val showFriendRequestDialog: MutableState<Boolean>,
    private val readReceipts: MutableState<Boolean>,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        Surface(color = MaterialTheme.colorScheme.surface) {
            Column {
                MeMenuRow("编辑资料", onClick = { vm.showEditProfile = true })
                MeMenuRow("我的二维码", onClick = { showMyQr.value = true })
                // The trailing label maps friendPermission: "anyone" and "none" each get their own
                // label, and any other value shows the needs-confirmation label.
                MeMenuRow(
                    title = "加我为好友时",
                    trailing =
                        when (vm.friendPermission) {
                            "anyone" -> "同意任何人"
                            "none" -> "拒绝所有人"
                            else -> "需要我确认"
                        },
                    onClick = { showFriendRequestDialog.value = true },
                )
                // The label reads the local readReceipts state, not the view model, so it changes
                // at once on tap.
                MeMenuRow(
                    title = "消息阅读状态",
                    trailing = if (readReceipts.value) "开启" else "关闭",
                    onClick = {
                        val next = !readReceipts.value
                        readReceipts.value = next
                        vm.setReadReceipts(next)
                    },
                )
                MeMenuRow(
                    title = "消息提醒",
                    trailing = "系统设置",
                    onClick = {
                        // 打开本应用的系统通知设置页；设备不支持时忽略失败。
                        runCatching {
                            // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context,
                            // and EXTRA_APP_PACKAGE selects this app's own settings page.
                            context.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    },
                )
                MeMenuRow("更多设置", onClick = { vm.showSettings = true })
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
