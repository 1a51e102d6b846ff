/*
 * Renders the profile header entry of a lazy list as a full-width surface holding MeProfileCard,
 * followed by an 8 dp gap. Every constructor value is passed straight through to MeProfileCard.
 * The item keeps no state of its own, so showing changed user data needs a new instance.
 */
package com.drarevan.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel

internal class MeHeaderItem(
    private val vm: AppViewModel,
    private val avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val me: User,
    private val displayId: String,
    private val clipboard: ClipboardManager,
    private val inviteCode: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
        ) {
            MeProfileCard(
                vm = vm,
                avatarPicker = avatarPicker,
                me = me,
                displayId = displayId,
                clipboard = clipboard,
                inviteCode = inviteCode,
            )
        }
        // The spacer sits outside the surface, so the gap shows what lies behind the list rather
        // than the surface color.
        Spacer(Modifier.height(8.dp))
    }
}
