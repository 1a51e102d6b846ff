/*
 * A callback that does nothing when it is invoked.
 */
package com.drarevan.app.ui

internal object MessageBubbleNoLongClick : Function0<Unit> {
    override fun invoke() {
}
}
