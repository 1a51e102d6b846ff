/*
 * Stores every edit of the new-password field into the state it was given.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class AccountSecurityNewPwdChange(
    private val newPwd: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        newPwd.value = it
    }
}
