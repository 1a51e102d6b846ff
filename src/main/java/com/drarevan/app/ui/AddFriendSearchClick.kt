/*
 * Click handler that sends the query state's value at tap time to the view model search.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.vm.AppViewModel

internal class AddFriendSearchClick(
    private val vm: AppViewModel,
    private val query: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        vm.search(query.value)
    }
}
