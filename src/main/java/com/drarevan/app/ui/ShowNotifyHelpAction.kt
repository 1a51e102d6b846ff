/*
 * Callback that sets the showNotifyHelp state it was given to true when invoked.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class ShowNotifyHelpAction(
    private val showNotifyHelp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNotifyHelp.value = true
    }
}
