/*
 * Suspending effect that shows the view model's pending error in the snackbar, then clears it; a
 * null error does nothing.
 */
package com.drarevan.app.ui

import androidx.compose.material3.SnackbarHostState
import com.drarevan.app.vm.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class ErrorSnackbarEffect(
    private val vm: AppViewModel,
    private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.error?.let { msg ->
            snackbar.showSnackbar(msg)
            // Reached only after showSnackbar returns, which happens once the snackbar is
            // dismissed or times out.
            vm.error = null
        }
    }
}
