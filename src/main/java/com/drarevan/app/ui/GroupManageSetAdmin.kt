/*
 * Toggles a member's admin status through the view model, then clears the action target.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.data.GroupMember
import com.drarevan.app.vm.AppViewModel

internal class GroupManageSetAdmin(
    private val vm: AppViewModel,
    private val member: GroupMember,
    private val actionTarget: MutableState<GroupMember?>
) : Function0<Unit> {
    override fun invoke() {
        // Role admin sends false; any other role sends true.
        vm.setGroupAdmin(member.id, member.role != "admin")
        setActionTarget(actionTarget, null)
    }
}
