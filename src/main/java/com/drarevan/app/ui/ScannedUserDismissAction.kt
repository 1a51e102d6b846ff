/*
 * Callback that clears the view model's scannedUser, discarding the scanned card.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class ScannedUserDismissAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.scannedUser = null
    }
}
