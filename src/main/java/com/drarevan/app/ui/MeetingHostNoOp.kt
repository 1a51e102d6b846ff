/*
 * A shared callback that does nothing, for slots that require a handler.
 */
package com.drarevan.app.ui

/** 空操作回调。 */
internal object MeetingHostNoOp : () -> Unit {
    override fun invoke() {
    }
}
