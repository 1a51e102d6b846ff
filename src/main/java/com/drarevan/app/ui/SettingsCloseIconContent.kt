/*
 * Composable content that draws a close icon button. Clicking the button runs SettingsCloseAction,
 * which hides settings through the view model.
 */
package com.drarevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.drarevan.app.vm.AppViewModel

internal class SettingsCloseIconContent(private val vm: AppViewModel) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A new SettingsCloseAction is built on each recomposition, and the content description
        // labels the button for accessibility.
        IconButton(onClick = SettingsCloseAction(vm)) { Icon(Icons.Default.Close, contentDescription = "关闭") }
    }
}
