/*
 * Singleton callback whose invocation does nothing, so one instance serves every use.
 */
package com.drarevan.app.ui

internal object UpdateDialogNoOpAction : () -> Unit {
    override fun invoke() {
    }
}
