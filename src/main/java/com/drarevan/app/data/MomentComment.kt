package com.drarevan.app.data

data class MomentComment(val id: Int, val authorId: Int, val authorName: String, val text: String)
