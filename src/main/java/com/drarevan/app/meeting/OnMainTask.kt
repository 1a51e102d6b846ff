/*
 * Wraps a plain callback so that it can be run from a suspending context.
 */
package com.drarevan.app.meeting

private class OnMainTask(
    private val block: () -> Unit
) {
    suspend fun run() { block() }
}
