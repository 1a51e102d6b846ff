/*
 * Captures a string at construction and passes it to importWallet each time it is invoked.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class ImportWalletSubmitAction(
    private val vm: AppViewModel,
    private val trimmed: String,
) : () -> Unit {

    override fun invoke() {
        vm.importWallet(trimmed)
    }
}
