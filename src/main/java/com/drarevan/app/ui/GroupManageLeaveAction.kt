/*
 * Confirm callback for leaving a group: it first resets the confirmation flag, then asks the view
 * model to leave this group by its id.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.data.Group
import com.drarevan.app.vm.AppViewModel

internal class GroupManageLeaveAction(
    private val vm: AppViewModel,
    private val group: Group,
    private val confirmLeave: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        setConfirmLeave(confirmLeave, false)
        vm.leaveGroup(group.id)
    }
}
