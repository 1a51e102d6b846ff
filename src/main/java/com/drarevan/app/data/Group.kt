package com.drarevan.app.data

data class Group(val id: Int, val name: String, val ownerId: Int, val memberCount: Int, val avatarUrl: String?)
