/*
 * Callback that sets the view model's showMeetingLobby flag to false when invoked.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class CloseMeetingLobbyAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.showMeetingLobby = false
    }
}
