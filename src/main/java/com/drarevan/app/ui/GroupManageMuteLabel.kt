/*
 * Renders a member's mute-toggle label as one of two fixed strings.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.drarevan.app.data.GroupMember

internal class GroupManageMuteLabel(
    private val member: GroupMember
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A muted member gets the first string; an unmuted member gets the second.
        Text(text = (if (member.muted) {
            "\u89e3\u9664\u7981\u8a00"
        } else {
            "\u7981\u8a00"
        }))
    }
}
