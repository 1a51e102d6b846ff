/*
 * Callback that sets the shared showAbout state to true, and HideAboutAction reverses it.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class ShowAboutAction(
    private val showAbout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAbout.value = true
    }
}
