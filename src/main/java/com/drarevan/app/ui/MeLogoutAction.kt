/*
 * Confirms logout: it clears the confirmation flag first and then calls the view model's logout.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.vm.AppViewModel

internal class MeLogoutAction(
    private val vm: AppViewModel,
    private val confirmLogout: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
confirmLogout.value = false
                vm.logout()
    }
}
