/*
 * Callback that forwards each invocation to the view model's downloadAndInstall.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class DownloadAndInstallAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.downloadAndInstall()
    }
}
