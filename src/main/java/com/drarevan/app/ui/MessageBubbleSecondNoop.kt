package com.drarevan.app.ui

/**
 * Second do-nothing bubble callback, kept apart from the first.
 */
internal object MessageBubbleSecondNoop : Function0<Unit> {
    override fun invoke() {
}
}
