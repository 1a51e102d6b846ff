/*
 * Flips the plus panel flag. Only when the panel ends up open does it clear the emoji flag.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class PlusToggleClick(private val showPlusDelegate: MutableState<Boolean>, private val showEmojiDelegate: MutableState<Boolean>) : () -> Unit { override fun invoke() {
                                showPlusDelegate.value = !showPlusDelegate.value
                                if (showPlusDelegate.value) showEmojiDelegate.value = false
                            } }
