/*
 * Callback that asks the view model to remove this member by id, then clears the shared action
 * target.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.data.GroupMember
import com.drarevan.app.vm.AppViewModel

internal class GroupManageRemoveMember(
    private val vm: AppViewModel,
    private val member: GroupMember,
    private val actionTarget: MutableState<GroupMember?>
) : Function0<Unit> {
    override fun invoke() {
        vm.removeGroupMember(member.id)
        setActionTarget(actionTarget, null)
    }
}
