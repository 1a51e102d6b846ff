package com.drarevan.app.data

data class Moment(
    val id: Int,
    val authorId: Int,
    val authorName: String,
    val authorAvatarUrl: String?,
    val text: String?,
    val imageUrl: String?,
    val createdAt: Long,
    val likeCount: Int,
    val likedByMe: Boolean,
    val comments: List<MomentComment>,
)
