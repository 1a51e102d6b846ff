/*
 * Callback that sets the view model's showFavorites flag to false.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class CloseFavoritesAction(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.showFavorites = false
    }
}
