/*
 * Keyboard action handler that reruns the view model search with the current query value; the
 * KeyboardActionScope argument is ignored.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.drarevan.app.vm.AppViewModel

internal class AddFriendSearchAction(
    private val vm: AppViewModel,
    private val query: MutableState<String>
) : Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        vm.search(query.value)
    }
}
