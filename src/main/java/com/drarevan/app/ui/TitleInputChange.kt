package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class TitleInputChange(private val titleInput: MutableState<String>): (String) -> Unit {

    override fun invoke(p1: String) {
        // Stores the text unchanged, with no trimming or validation.
        titleInput.value = p1
    }
}
