/*
 * Pairs a TOTP secret string with its otpauth string as immutable data.
 */
package com.drarevan.app.data

data class TotpSetup(val secret: String, val otpauth: String)
