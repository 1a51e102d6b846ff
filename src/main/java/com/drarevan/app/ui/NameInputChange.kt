/*
 * Writes each edit of the name field into its shared Compose state.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class NameInputChange(private val nameInput: MutableState<String>): (String) -> Unit {

    override fun invoke(it: String) {
        nameInput.value = it
    }
}
