package com.drarevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drarevan.app.data.GroupMember
import com.drarevan.app.data.User
import com.drarevan.app.vm.AppViewModel

@Composable fun AddFriendScreen(vm: AppViewModel) {}
@Composable fun ScannedUserDialog(vm: AppViewModel, user: User) {}
@Composable fun FriendMenuDialog(vm: AppViewModel, user: User) {}
@Composable fun CreateGroupScreen(vm: AppViewModel) {}
@Composable fun GroupManageScreen(vm: AppViewModel) {}
@Composable internal fun GroupManageHeader(vm: AppViewModel) {}
@Composable internal fun GroupManageInfo(vm: AppViewModel) {}
@Composable internal fun GroupManageLeaveDialog(confirmLeave: MutableState<Boolean>) {}

internal class GroupMemberItemContent(
    private val members: List<GroupMember>,
    private val canManage: Boolean,
    private val vm: AppViewModel,
    private val actionTarget: MutableState<GroupMember?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {}
}

internal fun GroupMemberKey(m: GroupMember): Any = m.id
internal fun GroupMemberNoContentType(m: GroupMember): Any? = null
internal fun setActionTarget(state: MutableState<GroupMember?>, value: GroupMember?) { state.value = value }
internal fun setConfirmLeave(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun addFriendQuery(query: MutableState<String>): String = query.value
internal fun queryChangeAction(vm: AppViewModel, query: MutableState<String>): (String) -> Unit = AddFriendQueryChange(vm, query)
internal fun searchFieldTrailingIcon(query: MutableState<String>, vm: AppViewModel): (@Composable () -> Unit)? = { AddFriendSearchButton(query, vm)() }
internal fun searchAction(vm: AppViewModel, query: MutableState<String>): (KeyboardActionScope.() -> Unit)? = AddFriendSearchAction(vm, query)
