/*
 * Turns a system back press into closing exactly one layer. The first true flag in a fixed
 * priority order is cleared, so the image picker and add-friend views win over settings pages, and
 * an open chat is left only when nothing else is showing.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

/**
 * 系统"返回"键在应用内的层级语义：
 * 由最上层界面逐层回退——
 * 每按一次返回键，只关闭当前最上层的界面、回到下面一层。
 */
class DrarevanAppBackAction(private val vm: AppViewModel) : () -> Unit {
    /**
     * Branch order is the stacking rule. With both the image picker and add-friend open, one press
     * closes only the picker, and a second press closes add-friend.
     */
    override fun invoke() {
        when {
            vm.showImagePicker -> vm.closeImagePicker()
            vm.showAddFriend -> vm.closeAddFriend()
            vm.manageGroup != null -> vm.closeGroupManage()
            vm.showEditProfile -> vm.showEditProfile = false
            vm.showAccountSecurity -> vm.showAccountSecurity = false
            vm.showGeneralSettings -> vm.showGeneralSettings = false
            vm.showFavorites -> vm.showFavorites = false
            vm.showStickers -> vm.showStickers = false
            vm.showSettings -> vm.showSettings = false
            vm.showPostMoment -> vm.showPostMoment = false
            vm.showCreateGroup -> vm.showCreateGroup = false
            // 创建/导入钱包界面的"返回"
            vm.showCreateWallet -> vm.cancelCreateWallet()
            vm.showImportWallet -> vm.cancelImportWallet()
            // If no branch matches, the press does nothing here. The enabling condition in
            // DrarevanAppContent must list these same flags.
            vm.activeConv != null -> vm.backFromChat()
        }
    }
}
