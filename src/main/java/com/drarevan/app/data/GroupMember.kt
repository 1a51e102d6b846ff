package com.drarevan.app.data

data class GroupMember(
    val id: Int,
    val username: String,
    val displayName: String,
    val role: String,
    val muted: Boolean,
    val avatarUrl: String?,
)
