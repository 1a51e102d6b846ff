/*
 * Cancels logout by clearing the confirmation flag and doing nothing else.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class MeCancelLogoutAction(
    private val confirmLogout: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
confirmLogout.value = false
    }
}
