/*
 * Builds the items of the group-management list. It adds an optional header, then the group info,
 * then one row per member, and last the leave dialog item. The member rows and the dialog share
 * the action target and the leave flag.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.drarevan.app.data.GroupMember
import com.drarevan.app.vm.AppViewModel

internal class GroupManageListContent(
    private val canManage: Boolean,
    private val vm: AppViewModel,
    private val actionTarget: MutableState<GroupMember?>,
    private val confirmLeave: MutableState<Boolean>
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The header item is added only when canManage is true.
        if (canManage) {
            scope.item {
                GroupManageHeader(vm = vm)
            }
        }
        scope.item {
            GroupManageInfo(vm = vm)
        }
        // Read once into a local so the key, contentType and row lambdas all index the same list
        // reference.
        val groupMembers = vm.groupMembers
        scope.items(count = groupMembers.size, key = { index -> GroupMemberKey(groupMembers[index]) }, contentType = { index -> GroupMemberNoContentType(groupMembers[index]) }, itemContent = { index -> GroupMemberItemContent(groupMembers, canManage, vm, actionTarget)(this, index) })
        scope.item {
            GroupManageLeaveDialog(vm = vm, confirmLeave = confirmLeave)
        }
    }
}
