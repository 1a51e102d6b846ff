/*
 * Callback that forwards each invocation to the view model's dismissUpdate.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class DismissUpdateAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissUpdate()
    }
}
