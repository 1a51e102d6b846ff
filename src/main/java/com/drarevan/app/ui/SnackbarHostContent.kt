/*
 * Composable content that renders a SnackbarHost bound to the given state, so messages shown on
 * that state, such as ErrorSnackbarEffect's, appear here.
 */
package com.drarevan.app.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class SnackbarHostContent(private val snackbar: SnackbarHostState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SnackbarHost(snackbar)
    }
}
