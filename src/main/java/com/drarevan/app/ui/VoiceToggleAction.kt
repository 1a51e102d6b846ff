/*
 * Switches between voice and text input and closes the emoji and plus panels, so no panel stays
 * open across the switch.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class VoiceToggleAction(
    private val voiceMode: MutableState<Boolean>,
    private val showEmoji: MutableState<Boolean>,
    private val showPlus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        voiceMode.value = !voiceMode.value
        showEmoji.value = false
        showPlus.value = false
    }
}
