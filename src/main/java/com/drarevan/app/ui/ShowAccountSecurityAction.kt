/*
 * Callback that sets the view model's showAccountSecurity flag to true when invoked.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class ShowAccountSecurityAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.showAccountSecurity = true
    }
}
