/*
 * Label for a button row whose text follows the view model's updating flag. It shows a downloading
 * text while the flag is true and an update-now text otherwise.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.drarevan.app.vm.AppViewModel

internal class UpdateButtonLabel(private val vm: AppViewModel) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (vm.updating) "下载中…" else "立即更新")
    }
}
