/*
 * Callback that sets the shared showAbout state to false, the counterpart of ShowAboutAction.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class HideAboutAction(
    private val showAbout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAbout.value = false
    }
}
