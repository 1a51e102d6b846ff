/*
 * Callback that sets the view model's showSettings flag to false.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class SettingsCloseAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.showSettings = false
    }
}
