package com.drarevan.app.data

data class GroupMembersInfo(val members: List<GroupMember>, val allMuted: Boolean, val myRole: String)
