/*
 * Forwards each edit of the join code field into its shared Compose state, so the field shows what
 * the user typed.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class JoinCodeInputChange(private val joinCodeInput: MutableState<String>): (String) -> Unit {

    override fun invoke(it: String) {
        joinCodeInput.value = it
    }
}
