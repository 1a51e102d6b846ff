package com.drarevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.drarevan.app.vm.AppViewModel

internal class MomentsTopBarAction(
    private val vm: AppViewModel,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        topAppBarScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips recomposition when the only tracked parameter is reported unchanged and the
        // composer allows skipping.
        if (changed and 0x51 == 16 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            // Tracing markers are emitted only while a trace is recording, and each start has a
            // matching end.
            traceEventStart(962101385, changed, -1, "com.drarevan.app.ui.MomentsScreen.<anonymous>.<anonymous> (Screens.kt:2661)")
          }
// Opens the post-moment screen through the view model instead of holding local state.
IconButton(onClick = { vm.setShowPostMoment(true) }) {
              Icon(XsIcon("photo_camera"), contentDescription = "发布朋友圈")
            }
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
    }
}
