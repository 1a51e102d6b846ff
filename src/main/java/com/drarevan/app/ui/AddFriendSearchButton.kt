/*
 * Renders a compact 36 dp filled search button as the field's trailing icon. Tapping it builds an
 * AddFriendSearchClick that searches the view model with the query read at tap time.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drarevan.app.vm.AppViewModel

// Trailing icon of the search field, shown only while the query is not blank.
internal class AddFriendSearchButton(
    private val query: MutableState<String>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke() {
        // isBlank treats whitespace-only text as empty, so a query of "  " hides the button and no
        // search can be started from it.
        if (!query.value.isBlank()) {
            FilledIconButton(onClick = AddFriendSearchClick(vm = vm, query = query), modifier = Modifier.size(36.dp), content = { Icon(Icons.Default.Search, contentDescription = null) })
        }
    }
}
