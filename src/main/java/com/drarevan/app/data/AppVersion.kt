package com.drarevan.app.data

data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String,
    val forceUpdate: Boolean,
)
