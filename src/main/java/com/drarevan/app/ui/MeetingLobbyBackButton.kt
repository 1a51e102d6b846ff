/*
 * Supplies a top bar's navigation icon, an arrow button that calls the given back handler when
 * tapped.
 */
package com.drarevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** 顶栏返回按钮。 */
internal class MeetingLobbyBackButton(private val onBack: () -> Unit) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts, and the content description
            // labels it for screen readers.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
    }
}
