package com.drarevan.app.data

sealed class LoginOutcome {
    data class TotpRequired(val pending: String) : LoginOutcome()
    data class Success(val auth: AuthResult) : LoginOutcome()
}
