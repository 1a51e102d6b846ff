package com.drarevan.app.data

data class MeetingHistoryItem(
    val code: String,
    val title: String,
    val createdAtMs: Long,
    val endedAtMs: Long?,
    val participantCount: Int,
)
