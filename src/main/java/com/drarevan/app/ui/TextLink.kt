package com.drarevan.app.ui

/** 正文里的一段链接范围:start..end 与对应的 url。 */
data class TextLink(val start: Int, val end: Int, val url: String)
