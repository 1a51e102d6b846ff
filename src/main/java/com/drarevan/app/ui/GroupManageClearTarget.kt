/*
 * Callback that clears the shared action target by passing null to setActionTarget.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.data.GroupMember

internal class GroupManageClearTarget(
    private val actionTarget: MutableState<GroupMember?>
) : Function0<Unit> {
    override fun invoke() {
        setActionTarget(actionTarget, null)
    }
}
