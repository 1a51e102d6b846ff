/*
 * Click callback that puts the invite code fixed at construction onto the clipboard as plain text.
 */
package com.drarevan.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyInviteCodeAction(
    private val clipboard: ClipboardManager,
    private val inviteCode: String,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(inviteCode))
    }
}
