/*
 * Microphone tap handler that toggles voice recording in the view model once RECORD_AUDIO is
 * granted.
 */
package com.drarevan.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import com.drarevan.app.vm.AppViewModel

internal class VoiceRecordAction(
    private val ctx: Context,
    private val vm: AppViewModel,
    private val micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        val hasPerm = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPerm) {
            // The same tap starts recording when idle and stops and sends when already recording.
            if (vm.recording) vm.stopVoiceRecordingAndSend() else vm.startVoiceRecording()
        } else {
            // Without permission it sets an error and asks for it; recording does not start, so
            // the user must tap again after granting.
            vm.error = "需要麦克风权限,请允许后再点话筒"
            micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
