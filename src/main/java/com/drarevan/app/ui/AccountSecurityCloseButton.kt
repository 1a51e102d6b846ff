/*
 * Back-arrow button that closes the account security screen. Each composition builds a fresh
 * AccountSecurityCloseAction bound to the same view model.
 */
package com.drarevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.drarevan.app.vm.AppViewModel

// Navigation icon of the account security top bar.
internal class AccountSecurityCloseButton(
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke() {
        // The icon has no content description, so accessibility services get no spoken label for
        // it.
        IconButton(
            onClick = AccountSecurityCloseAction(vm),
            content = { Icon(Icons.Default.ArrowBack, contentDescription = null) }
        )
    }
}
