/*
 * Click handler for the plus panel's file cell: it closes that panel, then opens the system file
 * picker for any type.
 */
package com.drarevan.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * 加号面板「文件」格：触发系统文件选择器。
 */
internal class AttachFileAction(
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showPlus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPlus.value = false
        filePicker.launch(arrayOf("*/*"))
    }
}
