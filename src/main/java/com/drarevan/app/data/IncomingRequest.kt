package com.drarevan.app.data

data class IncomingRequest(
    val id: Int,
    val fromId: Int,
    val username: String,
    val displayName: String,
    val message: String,
    val avatarUrl: String?,
)
