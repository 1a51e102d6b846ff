/*
 * Back-arrow button for the add-friend screen. Its click builds an AddFriendCloseAction, so
 * closing is left to the view model's closeAddFriend.
 */
package com.drarevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.drarevan.app.vm.AppViewModel

// Navigation icon of the add-friend top bar.
internal class AddFriendCloseButton(
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke() {
        // The icon has no content description, so it carries no accessibility label.
        IconButton(onClick = AddFriendCloseAction(vm), content = { Icon(Icons.Default.ArrowBack, contentDescription = null) })
    }
}
