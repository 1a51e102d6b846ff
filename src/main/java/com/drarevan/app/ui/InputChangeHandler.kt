/*
 * Text-field change callback that writes each new value into the shared input state.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class InputChangeHandler(
    private val input: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        input.value = it
    }
}
