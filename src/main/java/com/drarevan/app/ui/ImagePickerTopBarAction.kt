/*
 * Top-bar close button for the image picker. Tapping it runs ImagePickerCloseAction, which asks
 * the view model to close the picker.
 */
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
        // The close icon's contentDescription is the button's only label.
        IconButton(onClick = ImagePickerCloseAction(vm), content = { Icon(Icons.Default.Close, contentDescription = "关闭") })
    }
}
