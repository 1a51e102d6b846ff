package com.drarevan.app.data

data class MeetingJoinResult(
    val meetingToken: String,
    val anonId: String,
    val role: String,
    val roomCode: String,
    val sfuSessionId: String?,
    val sfuError: String?,
)
