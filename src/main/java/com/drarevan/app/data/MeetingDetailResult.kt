package com.drarevan.app.data

data class MeetingDetailResult(
    val code: String,
    val title: String,
    val createdAtMs: Long,
    val endedAtMs: Long?,
    val participants: List<MeetingParticipantRecord>,
)
