package com.drarevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.drarevan.app.data.Moment
import com.drarevan.app.vm.AppViewModel

internal class MomentsItemContent(
    private val items: List<Moment>,
    private val vm: AppViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        @Suppress("NAME_SHADOWING") var changed = changed
        // Both scope and index reported unchanged (0b0010 and 0b00010000) together with a skipping
        // composer lets the whole item be skipped.
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Record whether the scope and the index changed, so the item can be skipped otherwise
        if (changed and 0b1110 == 0) {
          changed = changed or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if (changed and 0b01110000 == 0) {
          changed = changed or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The mask checks that the scope and index bits both read "unchanged"; any other value
        // forces a recompose.
        if (changed and 0b1011011011 != 0b0010010010 || !composer.skipping) {
          if (isTraceInProgress()) {
            traceEventStart(
                -632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
            )
          }
          val moment = items[index]
          composer.startReplaceableGroup(-1473725211)
// The `$stable` bits shifted left by 3 tell MomentCard whether the moment argument is stable; the
// added 8 marks the vm argument as given.
MomentCard(vm, moment, composer, Moment.`$stable` shl 3 or 8)
          composer.endReplaceableGroup()
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
    }
}
