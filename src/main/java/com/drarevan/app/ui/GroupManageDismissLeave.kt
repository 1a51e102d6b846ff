/*
 * Callback that sets the shared leave-confirmation flag back to false, with no call to the view
 * model.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class GroupManageDismissLeave(
    private val confirmLeave: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        setConfirmLeave(confirmLeave, false)
    }
}
