/*
 * Callback that sets the view model's showStickers flag to false.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class CloseStickersAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.showStickers = false
    }
}
