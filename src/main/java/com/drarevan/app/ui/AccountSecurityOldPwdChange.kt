/*
 * Stores every edit of the old-password field into the state it was given.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class AccountSecurityOldPwdChange(
    private val oldPwd: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        oldPwd.value = it
    }
}
