/*
 * Shared do-nothing click callback for menu rows without an action.
 */
package com.drarevan.app.ui

internal object MeMenuRowNoOp : () -> Unit {
    override fun invoke() {}
}
