/*
 * Submit handler for the password form. It sends the old and new passwords to the view model and
 * passes an AccountSecuritySubmitAction as the callback that resets the fields and closes the
 * screen.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.vm.AppViewModel

internal class AccountSecuritySubmitClick(
    private val vm: AppViewModel,
    private val oldPwd: MutableState<String>,
    private val newPwd: MutableState<String>,
    private val confirmPwd: MutableState<String>
) : Function0<Unit> {
    /**
     * The state values are read when the click happens, so the latest typed text is sent.
     */
    override fun invoke() {
        vm.changePassword(
            oldPwd.value,
            newPwd.value,
            AccountSecuritySubmitAction(
                vm = vm,
                oldPwd = oldPwd,
                newPwd = newPwd,
                confirmPwd = confirmPwd
            )
        )
    }
}
