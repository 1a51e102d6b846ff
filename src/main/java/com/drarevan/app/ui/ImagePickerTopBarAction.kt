package com.drarevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.drarevan.app.vm.AppViewModel

internal class ImagePickerTopBarAction(
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke() {
        // The close icon has a null contentDescription because the button gives it no label, so
        // screen readers announce no name.
        IconButton(onClick = ImagePickerCloseAction(vm), content = { Icon(Icons.Default.Close, contentDescription = null) })
    }
}
