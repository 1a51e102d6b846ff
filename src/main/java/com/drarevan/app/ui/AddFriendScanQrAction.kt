/*
 * Wraps the supplied scan callback as a Function0 and forwards each invocation to it.
 */
package com.drarevan.app.ui

internal class AddFriendScanQrAction(
    private val scanQr: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        scanQr()
    }
}
