/*
 * Turns the view model's updateProgress percentage into a fraction; for example, 45 becomes 0.45.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class UpdateProgressFraction(private val vm: AppViewModel) : () -> Float {
    override fun invoke(): Float {
        return vm.updateProgress / 100f
    }
}
