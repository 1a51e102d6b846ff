/*
 * Suspending counter that resets a shared seconds value to 0 and then adds one each second.
 */
package com.drarevan.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 秒级计时：从 0 开始每秒加一。
 */
internal class ElapsedTimer(
    private val elapsed: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        elapsed.value = 0
        while (true) {
            // The loop never exits by itself; only cancellation at delay stops it, and the last
            // count stays in the state.
            delay(1000)
            elapsed.value += 1
        }
    }
}
