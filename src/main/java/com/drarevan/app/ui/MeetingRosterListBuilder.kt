/*
 * Adds participant rows to a lazy list by reading the view model's roster, the local user's role
 * and identity. Button taps are passed back to the view model by participant id. It is an
 * extension on LazyListScope, so it is called from inside a lazy list's content block.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drarevan.app.meeting.MeetingViewModel

/** Roster list: one row per participant, with role badge and host-only controls. */
internal fun LazyListScope.MeetingRosterListBuilder(vm: MeetingViewModel) {
    // Rows are keyed by anonId, so each row's state stays with its participant when the roster
    // reorders. Compose rejects duplicate keys, so two entries with the same anonId would fail.
    items(vm.roster, key = { it.anonId }) { p ->
        val isSelf = vm.isSelf(p.anonId)
        ListItem(
            headlineContent = { Text(p.displayName + if (isSelf) "(我)" else "") },
            trailingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(roleLabel(p.role),
                        modifier = Modifier.clip(RoundedCornerShape(6.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    // Controls appear only when the local role is exactly "host" and the row is
                    // not the user's own. This means a host never sees mute, kick or role buttons
                    // on their own row.
                    if (vm.role == "host" && !isSelf) {
                        Spacer(Modifier.width(6.dp))
                        // Any role other than "panelist", including "viewer" or another "host",
                        // gets the up arrow to "panelist". A "panelist" gets the down arrow, which
                        // sets "viewer".
                        if (p.role != "panelist") {
                            TextButton(onClick = { vm.promote(p.anonId, "panelist") }) {
                                Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "提为发言嘉宾") }
                        } else {
                            TextButton(onClick = { vm.promote(p.anonId, "viewer") }) {
                                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "降为听众") }
                        }
                        // Mute and kick show for every non-self row whatever its role.
                        IconButton(onClick = { vm.hostMuteParticipant(p.anonId) }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Filled.MicOff, contentDescription = "静音", modifier = Modifier.size(18.dp)) }
                        IconButton(onClick = { vm.kickParticipant(p.anonId) }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Filled.PersonRemove, contentDescription = "移出",
                                tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp)) }
                    }
                }
            },
        )
        // The divider sits inside the item lambda, so one follows every row, including the last.
        HorizontalDivider()
    }
}
