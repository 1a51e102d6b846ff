/*
 * Pointer-input block that hides both the emoji and plus panels as soon as a press lands on the
 * area it is attached to.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 按下时收起 emoji/加号面板。
 */
internal class TapPanelsDetector(
    private val showEmoji: MutableState<Boolean>,
    private val showPlus: MutableState<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // onPress runs when the press starts, so the panels close even if the gesture never
        // completes as a tap.
        scope.detectTapGestures(onPress = {
            showEmoji.value = false
            showPlus.value = false
        })
    }
}
