/*
 * Handles the camera action: it closes the plus panel flag, then starts the camera through
 * launchCamera if the CAMERA permission is already granted, or else only requests that permission.
 */
package com.drarevan.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.drarevan.app.vm.AppViewModel

internal class CameraClick(private val ctx: Context, private val cameraPermLauncher: ManagedActivityResultLauncher<String, Boolean>, private val showPlusDelegate: MutableState<Boolean>, private val vm: AppViewModel, private val ctxForCam: Context, private val pendingCamUriDelegate: MutableState<Uri?>, private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>) : () -> Unit { override fun invoke() {
                                showPlusDelegate.value = false
                                // Two contexts are held. ctx is used only for this permission
                                // check. ctxForCam, the pending Uri state and cameraLauncher are
                                // passed on to launchCamera. In the denied branch nothing starts
                                // the camera here.
                                if (ContextCompat.checkSelfPermission(
                                        ctx, Manifest.permission.CAMERA
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) launchCamera(vm, ctxForCam, pendingCamUriDelegate, cameraLauncher)
                                else cameraPermLauncher.launch(Manifest.permission.CAMERA)
                            } }
