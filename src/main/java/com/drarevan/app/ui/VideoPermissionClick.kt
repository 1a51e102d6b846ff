/*
 * Closes the plus panel and asks for camera, microphone and the supplied notification permissions
 * in one request. MessageItem builds the same set when a video request is agreed.
 */
package com.drarevan.app.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class VideoPermissionClick(private val videoLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, private val notifPerms: Array<String>, private val showPlusDelegate: MutableState<Boolean>) : () -> Unit { override fun invoke() {
                                // Cleared before launching, so the panel stays closed whatever the
                                // user answers in the permission dialog.
                                showPlusDelegate.value = false
                                // 一次性申请摄像头+麦克风+通知权限
                                videoLauncher.launch(
                                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO) + notifPerms
                                )
                            } }
