/*
 * Appends the chosen emoji to the end of the shared input text, whatever the cursor position.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class InsertEmojiText(private val inputDelegate: MutableState<String>) : (String) -> Unit { override fun invoke(emoji: String) { inputDelegate.value = inputDelegate.value + emoji } }
