package com.drarevan.app.ui

/**
 * Do-nothing tap callback for a bubble, kept apart from the long-press one.
 */
internal object MessageBubbleNoClick : Function0<Unit> {
    override fun invoke() {
}
}
