/*
 * Confirms logout by clearing the confirmation flag and then the settings flag, and only after
 * that calling the view model's logout.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.vm.AppViewModel

internal class LogoutConfirmAction(
    private val vm: AppViewModel,
    private val confirmLogout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
        vm.showSettings = false
        vm.logout()
    }
}
