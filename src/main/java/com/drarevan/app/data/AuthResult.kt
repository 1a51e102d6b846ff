package com.drarevan.app.data

data class AuthResult(val token: String, val user: User)
