/*
 * Search-as-you-type handler that stores each edit in the query state, then immediately searches
 * with that same text.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import com.drarevan.app.vm.AppViewModel

internal class AddFriendQueryChange(
    private val vm: AppViewModel,
    private val query: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        query.value = it
        vm.search(it)
    }
}
