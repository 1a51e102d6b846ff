package com.drarevan.app.data

data class MeetingParticipant(val anonId: String, val displayName: String, val role: String)
