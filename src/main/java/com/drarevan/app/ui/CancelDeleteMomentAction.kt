/*
 * Hides the delete confirmation by setting its shared flag to false.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState

internal class CancelDeleteMomentAction(
    private val confirmDelete: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
confirmDelete.value = false
    }
}
