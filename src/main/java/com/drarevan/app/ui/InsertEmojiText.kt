package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

/**
 * Emoji text is always appended at the end of the input, whatever the cursor position.
 */
internal class InsertEmojiText(private val inputDelegate: MutableState<String>) : (kotlin.String) -> kotlin.Unit { override fun invoke(p1: kotlin.String) { inputDelegate.value = inputDelegate.value + p1 } }
