/*
 * Wraps a photo-picker launcher as a no-argument click callback that requests images only.
 */
package com.drarevan.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class AvatarPickerClick(
    private val avatarPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    /**
     * The picked Uri, or null on cancel, arrives in the launcher's own result callback.
     */
    override fun invoke() =
        avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
