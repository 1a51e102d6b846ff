/*
 * Writes each edit of the meeting title field into its shared Compose state.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class TitleInputChange(private val titleInput: MutableState<String>): (String) -> Unit {

    override fun invoke(it: String) {
        titleInput.value = it
    }
}
