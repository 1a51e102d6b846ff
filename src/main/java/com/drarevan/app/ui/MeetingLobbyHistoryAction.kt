/*
 * Renders a history icon meant for a top bar's action row. Tapping it asks the view model to load
 * the meeting history and then sets the shared flag that shows the history view.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drarevan.app.meeting.MeetingViewModel

internal class MeetingLobbyHistoryAction(private val vm: MeetingViewModel, private val showHistory: MutableState<Boolean>): @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // History loading is requested before the flag flips, so the view is shown after a load
        // has already been asked for.
        IconButton(onClick = {
            vm.loadHistory()
            showHistory.value = true
        }) { Icon(Icons.Default.History, contentDescription = "历史") }
    }
}
