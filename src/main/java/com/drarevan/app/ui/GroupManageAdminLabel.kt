/*
 * Renders a member's admin-toggle label as one of two fixed strings.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.drarevan.app.data.GroupMember

internal class GroupManageAdminLabel(
    private val member: GroupMember
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Only the exact role string admin picks the first text; any other role, including an
        // empty one, picks the second.
        Text(text = (if (member.role == "admin") {
            "\u53d6\u6d88\u7ba1\u7406\u5458"
        } else {
            "\u8bbe\u4e3a\u7ba1\u7406\u5458"
        }))
    }
}
