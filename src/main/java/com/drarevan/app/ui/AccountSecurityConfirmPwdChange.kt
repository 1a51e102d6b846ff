/*
 * Text-field change handler that writes each edit of the confirmation password into its shared
 * state.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class AccountSecurityConfirmPwdChange(
    private val confirmPwd: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        confirmPwd.value = it
    }
}
