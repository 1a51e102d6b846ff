package com.drarevan.app.data

data class Curfew(val enabled: Boolean, val start: Int, val end: Int, val msg: String)
