/*
 * Fills a lazy list with one clickable row per meeting in the view model's history, and tapping a
 * row asks the view model to load that meeting's detail by its code.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import com.drarevan.app.meeting.MeetingViewModel

/** 会议历史：点列表项加载会议详情。 */
internal class MeetingHistoryListContent(private val vm: MeetingViewModel) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.apply {
            // Rows are keyed by meeting code, so each code must appear only once in the history,
            // because lazy lists reject duplicate keys; a blank title shows the code instead.
            items(vm.history, key = { it.code }) { h  ->
                ListItem(
                    modifier = Modifier.clickable { vm.loadHistoryDetail(h.code) },
                    headlineContent = { Text(h.title.ifBlank { "会议 ${h.code}" }) },
                    supportingContent = {
                        Text("${formatMeetingTimeRange(h.createdAtMs, h.endedAtMs)} · ${h.participantCount} 人")
                    },
                )
                // The divider is emitted inside every item, so it also follows the last row.
                HorizontalDivider()
            }
        }
    }
}
