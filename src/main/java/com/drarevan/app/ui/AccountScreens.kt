package com.drarevan.app.ui

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.drarevan.app.data.AppConfig
import com.drarevan.app.data.AppVersion
import com.drarevan.app.vm.AppViewModel
import com.drarevan.app.vm.Wallet

// ===== 账号相关界面:登录/注册、钱包、设置、资料、账号安全,以及更新与公告弹窗 =====

/** 全屏页:顶栏(标题 + 左侧按钮)下面是可滚动的内容;Surface 盖住下面一层。 */
@Composable
private fun AccountPage(title: String, navigationIcon: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            TopAppBar(title = { Text(title) }, navigationIcon = navigationIcon)
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), content = content)
        }
    }
}

@Composable
private fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
}

@Composable
private fun Field(state: MutableState<String>, label: String, password: Boolean = false, onChange: (String) -> Unit = { state.value = it }) {
    OutlinedTextField(
        state.value, onChange, modifier = Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
    )
}

@Composable
fun LoginScreen(vm: AppViewModel) {
    // 记住的登录预填;「记住密码」关着时密码为空
    val register = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf(vm.savedUsername) }
    val password = remember { mutableStateOf(vm.savedPassword) }
    val rememberPwd = remember { mutableStateOf(vm.rememberPassword) }
    val invite = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(24.dp))
            Text("Drarevan", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(24.dp))
            if (vm.totpPending != null) {
                // 开了两步验证的账号:密码对了之后再要验证码
                Text("两步验证", style = MaterialTheme.typography.titleMedium)
                Text("请输入验证器 App 中的 6 位验证码")
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(code.value, { code.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("验证码") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Spacer(Modifier.height(12.dp))
                Button(onClick = { vm.submitTotp(code.value) }, modifier = Modifier.fillMaxWidth(), enabled = !vm.loading) { Text("验证") }
                TextButton(onClick = { code.value = ""; vm.cancelTotp() }) { Text("返回") }
            } else {
                TabRow(selectedTabIndex = if (register.value) 1 else 0) {
                    Tab(!register.value, onClick = { register.value = false }, text = { Text("账号登录") })
                    Tab(register.value, onClick = { register.value = true }, text = { Text("注册新账号") })
                }
                Spacer(Modifier.height(16.dp))
                Field(username, "用户名")
                Field(password, "密码", password = true)
                if (register.value) {
                    Field(invite, "邀请码")
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = { vm.register(username.value, password.value, invite.value) }, modifier = Modifier.fillMaxWidth(),
                        enabled = !vm.loading) { Text("注册") }
                } else {
                    Row(Modifier.fillMaxWidth().toggleable(rememberPwd.value, role = Role.Checkbox) { rememberPwd.value = it },
                        verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(rememberPwd.value, onCheckedChange = null)
                        Text("记住密码", Modifier.padding(start = 8.dp))
                    }
                    Button(onClick = { vm.login(username.value, password.value, rememberPwd.value) }, modifier = Modifier.fillMaxWidth(),
                        enabled = !vm.loading) { Text("登录") }
                }
                Spacer(Modifier.height(24.dp))
                HorizontalDivider()
                Text("或使用钱包", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.labelMedium)
                Row {
                    TextButton(onClick = vm::openCreateWallet) { Text("创建钱包") }
                    TextButton(onClick = vm::openImportWallet) { Text("导入钱包") }
                }
                if (vm.hasWallet) TextButton(onClick = vm::loginWithWallet, enabled = !vm.loading) { Text("用本机钱包登录") }
            }
            if (vm.loading) CircularProgressIndicator(Modifier.padding(16.dp))
        }
    }
}

@Composable
fun CreateWalletScreen(vm: AppViewModel) {
    AccountPage("创建钱包", { BackButton(vm::cancelCreateWallet) }) {
        Text("请按顺序抄下这组助记词并妥善保管。它就是你的账号,丢失后无法找回,也不要告诉任何人。")
        Spacer(Modifier.height(16.dp))
        val words = vm.newMnemonic.orEmpty().split(" ")
        SelectionContainer {
            Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(12.dp)) {
                words.chunked(3).forEachIndexed { row, three ->
                    Row { three.forEachIndexed { i, w -> Text("${row * 3 + i + 1}. $w", Modifier.weight(1f).padding(4.dp)) } }
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Button(onClick = vm::createWallet, modifier = Modifier.fillMaxWidth(), enabled = !vm.loading) {
            if (vm.loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("我已抄好,登录")
        }
    }
}

@Composable
fun ImportWalletScreen(vm: AppViewModel) {
    val input = remember { mutableStateOf("") }
    val trimmed = input.value.trim()
    AccountPage("导入钱包", { BackButton(vm::cancelImportWallet) }) {
        OutlinedTextField(input.value, InputChangeHandler(input), modifier = Modifier.fillMaxWidth(),
            label = { Text("0x 私钥,或 12/24 个助记词") }, minLines = 3)
        Spacer(Modifier.height(8.dp))
        val valid = if (trimmed.isEmpty()) null else Wallet.isValid(trimmed)
        ImportWalletValidationMessage(valid, Wallet.isMnemonic(trimmed))
        Spacer(Modifier.height(16.dp))
        Button(onClick = ImportWalletSubmitAction(vm, trimmed), modifier = Modifier.fillMaxWidth(),
            enabled = valid == true && !vm.loading) { ImportWalletButtonContent(vm) }
    }
}

@Composable
fun SettingsScreen(vm: AppViewModel) {
    val confirmLogout = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    AccountPage("设置", { SettingsCloseIconContent(vm)() }) {
        MeMenuRow("账号与安全", onClick = ShowAccountSecurityAction(vm))
        MeMenuRow("通用", onClick = ShowGeneralSettingsAction(vm))
        MeMenuRow("收藏", onClick = { vm.showFavorites = true })
        MeMenuRow("表情", onClick = { vm.showStickers = true })
        MeMenuRow("关于", onClick = ShowAboutAction(showAbout))
        Spacer(Modifier.height(24.dp))
        OutlinedButton(onClick = ShowLogoutConfirmAction(confirmLogout), modifier = Modifier.fillMaxWidth()) { Text("退出登录") }
    }
    if (confirmLogout.value) AlertDialog(
        onDismissRequest = CancelLogoutAction(confirmLogout),
        title = { Text("退出登录") },
        text = { Text("退出后记住的账号密码仍会保留,可随时重新登录。") },
        confirmButton = { TextButton(onClick = LogoutConfirmAction(vm, confirmLogout)) { Text("退出") } },
        dismissButton = { TextButton(onClick = CancelLogoutAction(confirmLogout)) { Text("取消") } },
    )
    if (showAbout.value) {
        val ctx = LocalContext.current
        val version = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
        AlertDialog(
            onDismissRequest = HideAboutAction(showAbout),
            title = { Text("关于 Drarevan") },
            text = { Text("版本 $version\n聊天、好友、朋友圈、音视频通话与会议。") },
            confirmButton = { TextButton(onClick = HideAboutAction(showAbout)) { Text("确定") } },
        )
    }
}

@Composable
fun EditProfileScreen(vm: AppViewModel) {
    val me = vm.self
    val name = remember { mutableStateOf(me?.displayName.orEmpty()) }
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.uploadAvatar(uri)
    }
    AccountPage("编辑资料", { BackButton { vm.showEditProfile = false } }) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(88.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer)
                .clickable(onClick = AvatarPickerClick(avatarPicker)), contentAlignment = Alignment.Center) {
                if (me?.avatarUrl != null) AsyncImage(me.avatarUrl, contentDescription = "头像", modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop)
                else Text(me?.displayName?.take(1).orEmpty(), style = MaterialTheme.typography.headlineMedium)
            }
            TextButton(onClick = AvatarPickerClick(avatarPicker), enabled = !vm.loading) { Text("更换头像") }
        }
        Field(name, "昵称")
        Spacer(Modifier.height(16.dp))
        Button(onClick = { vm.updateProfile(name.value) { vm.showEditProfile = false } }, modifier = Modifier.fillMaxWidth(),
            enabled = !vm.loading) { Text("保存") }
    }
}

@Composable
fun AccountSecurityScreen(vm: AppViewModel) {
    val oldPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val confirmPwd = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.loadTotpStatus() }
    AccountPage("账号与安全", { AccountSecurityCloseButton(vm)() }) {
        Text("修改密码", style = MaterialTheme.typography.titleMedium)
        Field(oldPwd, "原密码(钱包账号留空)", password = true, onChange = AccountSecurityOldPwdChange(oldPwd))
        Field(newPwd, "新密码", password = true, onChange = AccountSecurityNewPwdChange(newPwd))
        Field(confirmPwd, "确认新密码", password = true, onChange = AccountSecurityConfirmPwdChange(confirmPwd))
        val mismatch = confirmPwd.value.isNotEmpty() && confirmPwd.value != newPwd.value
        if (mismatch) Text("两次输入的新密码不一致", color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(12.dp))
        Button(onClick = AccountSecuritySubmitClick(vm, oldPwd, newPwd, confirmPwd), modifier = Modifier.fillMaxWidth(),
            enabled = !vm.loading && newPwd.value.isNotEmpty() && confirmPwd.value == newPwd.value) { AccountSecurityButtonLabel(vm)(this) }

        Spacer(Modifier.height(28.dp))
        HorizontalDivider()
        Spacer(Modifier.height(20.dp))
        Text("两步验证", style = MaterialTheme.typography.titleMedium)
        val setup = vm.totpSetup
        when {
            vm.totpEnabled -> {
                Text("已开启。关闭需要输入验证器中的验证码。")
                Field(code, "验证码")
                OutlinedButton(onClick = { vm.disableTotp(code.value); code.value = "" }, modifier = Modifier.fillMaxWidth(),
                    enabled = !vm.loading) { Text("关闭两步验证") }
            }
            setup != null -> {
                Text("把下面的密钥添加到验证器 App,再输入它显示的验证码:")
                SelectionContainer { Text(setup.secret, Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleMedium) }
                Field(code, "验证码")
                Button(onClick = { vm.enableTotp(code.value); code.value = "" }, modifier = Modifier.fillMaxWidth(),
                    enabled = !vm.loading) { Text("确认开启") }
            }
            else -> {
                Text("未开启。开启后,用密码登录还需输入验证器 App 中的验证码。")
                Button(onClick = vm::startTotpSetup, modifier = Modifier.fillMaxWidth(), enabled = !vm.loading) { Text("开启两步验证") }
            }
        }
    }
}

@Composable
fun GeneralSettingsScreen(vm: AppViewModel) {
    val showNotifyHelp = remember { mutableStateOf(false) }
    AccountPage("通用", { BackButton { vm.showGeneralSettings = false } }) {
        Row(Modifier.fillMaxWidth().toggleable(vm.readReceiptsOn, role = Role.Switch, onValueChange = vm::setReadReceipts)
            .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("消息阅读状态(已读回执)", Modifier.weight(1f))
            Switch(vm.readReceiptsOn, onCheckedChange = null)
        }
        MeMenuRow("消息通知", trailing = "系统设置", onClick = ShowNotifyHelpAction(showNotifyHelp))
    }
    if (showNotifyHelp.value) {
        val ctx = LocalContext.current
        AlertDialog(
            onDismissRequest = { showNotifyHelp.value = false },
            title = { Text("消息通知") },
            text = { Text("收不到消息提醒时,请在系统设置里允许本应用发送通知,并允许它在后台运行。") },
            confirmButton = {
                TextButton(onClick = {
                    showNotifyHelp.value = false
                    runCatching {
                        ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }) { Text("去设置") }
            },
            dismissButton = { TextButton(onClick = { showNotifyHelp.value = false }) { Text("知道了") } },
        )
    }
}

@Composable
fun PlaceholderScreen(title: String, text: String, onBack: () -> Unit) {
    AccountPage(title, { BackButton(onBack) }) {
        Text(text, Modifier.fillMaxWidth().padding(top = 48.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun UpdateDialog(vm: AppViewModel, upd: AppVersion) {
    // 强制更新或下载中不可关闭
    val locked = upd.forceUpdate || vm.updating
    AlertDialog(
        onDismissRequest = if (locked) UpdateDialogNoOpAction else DismissUpdateAction(vm),
        title = { Text("发现新版本 ${upd.versionName}") },
        text = {
            Column {
                if (upd.notes.isNotBlank()) Text(upd.notes)
                if (vm.updating) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(progress = UpdateProgressFraction(vm), modifier = Modifier.fillMaxWidth())
                    Text("${vm.updateProgress}%")
                }
            }
        },
        confirmButton = { Button(onClick = DownloadAndInstallAction(vm), enabled = !vm.updating) { UpdateButtonLabel(vm)(this) } },
        dismissButton = if (upd.forceUpdate) null else {
            { TextButton(onClick = DismissUpdateAction(vm), enabled = !vm.updating) { Text("以后再说") } }
        },
    )
}

@Composable
fun AnnouncementDialog(vm: AppViewModel, cfg: AppConfig) {
    AlertDialog(
        onDismissRequest = AnnouncementDismissAction(vm),
        title = { Text(cfg.announcementTitle) },
        text = { Text(cfg.announcement) },
        confirmButton = { TextButton(onClick = AnnouncementDismissAction(vm)) { Text("知道了") } },
    )
}
