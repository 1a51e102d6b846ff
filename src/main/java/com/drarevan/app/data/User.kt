/*
 * Holds a user's profile as immutable data. shownName uses the remark only when it is non-blank,
 * so a null, empty or whitespace-only remark falls back to displayName.
 */
package com.drarevan.app.data

data class User(
    val id: Int,
    val username: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val remark: String? = null,
    val publicId: String? = null,
    /** 我的邀请码(仅自己的资料带有) */
    val inviteCode: String? = null,
) {
    // 备注 > 昵称
    val shownName: String get() = remark?.takeIf { it.isNotBlank() } ?: displayName
}
