/*
 * Closes the account security screen by clearing the view model's showAccountSecurity flag.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class AccountSecurityCloseAction(
    private val vm: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        vm.showAccountSecurity = false
    }
}
