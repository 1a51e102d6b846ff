/*
 * Pairs a nonce string with a message string as immutable data.
 */
package com.drarevan.app.data

data class WalletNonce(val nonce: String, val message: String)
