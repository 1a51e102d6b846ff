package com.drarevan.app.data

data class MeetingParticipantRecord(val displayName: String, val role: String, val joinedAtMs: Long, val leftAtMs: Long?)
