/*
 * Closes the plus panel and asks for microphone permission together with the supplied notification
 * permissions in one multiple-permission request.
 */
package com.drarevan.app.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class MicPermissionClick(private val micLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, private val notifPerms: Array<String>, private val showPlusDelegate: MutableState<Boolean>) :
                                () -> Unit {
                                override fun invoke() {
                                    showPlusDelegate.value = false
                                    // notifPerms is appended after RECORD_AUDIO. If it is empty,
                                    // only the microphone is requested.
                                    micLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO) + notifPerms)
                                }
                            }
