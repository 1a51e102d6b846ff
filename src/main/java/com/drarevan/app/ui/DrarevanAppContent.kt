/*
 * Lays out the whole app inside the given padding. Before login it shows a wallet or login screen;
 * after login it picks one base screen by flag. Overlays are then drawn in order inside the Box,
 * so later ones sit above earlier ones. A back handler is enabled while any closable layer is open
 * and delegates to DrarevanAppBackAction.
 */
package com.drarevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.drarevan.app.vm.AppViewModel

@Composable
fun DrarevanAppContent(vm: AppViewModel, pad: PaddingValues) {
    Box(Modifier.padding(pad)) {
        // Only the first matching branch renders. Wallet flags count only while not authed, and
        // the create-group or post-moment screens hide an open chat.
        when {
            // 钱包创建/导入（在登录之前）
            !vm.authed && vm.showCreateWallet -> CreateWalletScreen(vm)
            !vm.authed && vm.showImportWallet -> ImportWalletScreen(vm)
            !vm.authed -> LoginScreen(vm)
            vm.showCreateGroup -> CreateGroupScreen(vm)
            vm.showPostMoment -> PostMomentScreen(vm)
            vm.activeConv != null -> ChatScreen(vm, vm.activeConv!!)
            else -> MainScaffold(vm)
        }
        // The call screen overlays any base screen whenever callState is anything other than
        // "none".
        if (vm.callState != "none") CallScreen(vm)
        // 好友弹窗菜单
        val fm = vm.friendMenuTarget
        // Reading the state into a local first means the null check and the dialog use the same
        // value.
        if (fm != null) FriendMenuDialog(vm, fm)
        if (vm.manageGroup != null) GroupManageScreen(vm)
        if (vm.showSettings) SettingsScreen(vm)
        if (vm.showEditProfile) EditProfileScreen(vm)
        if (vm.showAccountSecurity) AccountSecurityScreen(vm)
        if (vm.showGeneralSettings) GeneralSettingsScreen(vm)
        // Favorites and stickers get placeholder screens whose onBack action closes them.
        if (vm.showFavorites) PlaceholderScreen("收藏", "收藏功能敬请期待", onBack = CloseFavoritesAction(vm))
        if (vm.showStickers) PlaceholderScreen("表情", "聊天里点 :) 即可发表情", onBack = CloseStickersAction(vm))
        // 加好友
        if (vm.showAddFriend) AddFriendScreen(vm)
        // 会议大厅
        if (vm.showMeetingLobby) MeetingHost(vm, CloseMeetingLobbyAction(vm))
        // 聊天图片选择器（顶层覆盖）
        if (vm.showImagePicker) ImagePickerScreen(vm)
        // 扫一扫识别到的用户：弹确认框
        val su = vm.scannedUser
        if (su != null) ScannedUserDialog(vm, su)
        // 版本更新提示
        val upd = vm.updateInfo
        if (upd != null) UpdateDialog(vm, upd)
        // 公告弹窗（需有应用配置）
        if (vm.showAnnouncement) vm.appConfig?.let { AnnouncementDialog(vm, it) }
        // Android 系统返回键：只要有上层界面打开，就逐层关闭最上层的界面。
        BackHandler(
            vm.showImagePicker || vm.showAddFriend || vm.manageGroup != null || vm.showSettings
                || vm.showFavorites || vm.showStickers || vm.showPostMoment
                || vm.showCreateGroup || vm.activeConv != null
                || vm.showEditProfile || vm.showAccountSecurity || vm.showGeneralSettings
                || vm.showCreateWallet || vm.showImportWallet,
            DrarevanAppBackAction(vm)
        )
    }
}
