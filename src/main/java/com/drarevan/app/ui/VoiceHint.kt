/*
 * Row content for the voice-mode tap area: a microphone icon and a label that both switch on the
 * view model's recording flag.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drarevan.app.vm.AppViewModel

internal class VoiceHint(
    private val vm: AppViewModel,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // While recording, the icon turns a fixed red and the label says a tap ends and sends;
        // otherwise it uses the primary colour with a tap-to-speak prompt.
        Icon(Icons.Filled.Mic, contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (vm.recording) Color(0xFFE53935) else MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(6.dp))
        Text(if (vm.recording) "点击 结束并发送" else "点击 说话")
    }
}
