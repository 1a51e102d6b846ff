package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.vm.AppViewModel

// Runs after a successful password change: clears the fields and closes the screen.
internal class AccountSecuritySubmitAction(
    private val vm: AppViewModel,
    private val oldPwd: MutableState<String>,
    private val newPwd: MutableState<String>,
    private val confirmPwd: MutableState<String>
) : Function0<Unit> {
    /**
     * Fields are cleared before the screen closes, so typed passwords do not reappear when it
     * opens again.
     */
    override fun invoke() {
        oldPwd.value = ""
        newPwd.value = ""
        confirmPwd.value = ""
        vm.showAccountSecurity = false
    }
}
