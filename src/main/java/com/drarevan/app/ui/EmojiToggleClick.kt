/*
 * Flips the emoji panel flag, sharing both flags with PlusToggleClick, which applies the same rule
 * the other way round.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

/** 表情面板开关:打开表情面板时收起加号面板。 */
internal class EmojiToggleClick(private val showEmojiDelegate: MutableState<Boolean>, private val showPlusDelegate: MutableState<Boolean>) : () -> Unit { override fun invoke() {
                                showEmojiDelegate.value = !showEmojiDelegate.value
                                // Checked after the flip, so closing the emoji panel leaves the
                                // plus flag as it was.
                                if (showEmojiDelegate.value) showPlusDelegate.value = false
                            } }
