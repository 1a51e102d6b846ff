/*
 * Sends the current input through vm.sendMessage and then resets the input text and both panel
 * flags.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.vm.AppViewModel

internal class SendClick(private val vm: AppViewModel, private val inputDelegate: MutableState<String>, private val showEmojiDelegate: MutableState<Boolean>, private val showPlusDelegate: MutableState<Boolean>) : () -> Unit { override fun invoke() {
                        vm.sendMessage(inputDelegate.value)
                        // Runs after sendMessage returns. Strings are immutable, so clearing the
                        // state cannot change the text already passed.
                        inputDelegate.value = ""; showEmojiDelegate.value = false; showPlusDelegate.value = false
                    } }
