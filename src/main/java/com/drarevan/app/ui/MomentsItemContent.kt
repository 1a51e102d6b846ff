/*
 * Draws the moment at a given list position as a MomentCard, reading it from the captured list.
 * The item scope is ignored.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.drarevan.app.data.Moment
import com.drarevan.app.vm.AppViewModel

internal class MomentsItemContent(
    private val items: List<Moment>,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be inside items, or the lookup throws IndexOutOfBoundsException.
        MomentCard(vm, items[index])
    }
}
