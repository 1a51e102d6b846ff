/*
 * Confirms a moment deletion: it first clears the confirmation flag, which closes the prompt, and
 * then asks the view model to delete the moment by its id.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.data.Moment
import com.drarevan.app.vm.AppViewModel

internal class DeleteMomentAction(
    private val vm: AppViewModel,
    private val moment: Moment,
    private val confirmDelete: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
confirmDelete.value = false
                vm.deleteMoment(moment.id)
    }
}
