/*
 * Icon for the voice/text toggle button; it reads the shared voice-mode state, so it recomposes
 * whenever that state flips.
 */
package com.drarevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VoiceIcon(
    private val voiceMode: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            if (voiceMode.value) Icons.Filled.Keyboard else Icons.Filled.GraphicEq,
            contentDescription = if (voiceMode.value) "切回文字" else "切到语音",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
