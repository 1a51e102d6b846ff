package com.drarevan.app.data

data class AppConfig(val curfew: Curfew?, val announcement: String, val announcementTitle: String)
