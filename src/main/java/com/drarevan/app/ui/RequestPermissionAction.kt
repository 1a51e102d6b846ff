/*
 * A click handler that passes the permission launcher, the pending-action state and the action
 * code 1 to requestAndRun.
 */
package com.drarevan.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class RequestPermissionAction(private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>, private val pendingAction: MutableState<Int>): () -> Unit {

    override fun invoke() {
        requestAndRun(permLauncher, pendingAction, 1)
    }
}
