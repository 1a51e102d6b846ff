package com.drarevan.app.data

data class MeetingCreateResult(val code: String, val title: String, val hostClaimToken: String, val joinUrl: String)
