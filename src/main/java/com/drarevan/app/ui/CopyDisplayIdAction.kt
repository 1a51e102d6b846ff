/*
 * Click callback that puts the display id fixed at construction onto the clipboard as plain text.
 */
package com.drarevan.app.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyDisplayIdAction(
    private val clipboard: ClipboardManager,
    private val displayId: String,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(displayId))
    }
}
