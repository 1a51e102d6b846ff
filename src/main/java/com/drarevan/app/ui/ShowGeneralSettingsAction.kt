/*
 * Callback that sets the view model's showGeneralSettings flag to true when invoked.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class ShowGeneralSettingsAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.showGeneralSettings = true
    }
}
