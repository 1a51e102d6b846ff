/*
 * Flips a member's mute state through the view model, then clears the action target.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.data.GroupMember
import com.drarevan.app.vm.AppViewModel

internal class GroupManageSetMute(
    private val vm: AppViewModel,
    private val member: GroupMember,
    private val actionTarget: MutableState<GroupMember?>
) : Function0<Unit> {
    override fun invoke() {
        // Sends the negation, so muted true sends false.
        vm.muteGroupMember(member.id, !member.muted)
        setActionTarget(actionTarget, null)
    }
}
