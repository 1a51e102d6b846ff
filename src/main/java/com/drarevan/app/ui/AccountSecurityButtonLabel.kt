/*
 * Supplies the content of the password-change submit button, switching on the view model's loading
 * flag so a spinner replaces the label text while a request runs.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drarevan.app.vm.AppViewModel

internal class AccountSecurityButtonLabel(
    private val vm: AppViewModel
) {
    /**
     * Takes the button's RowScope so it can be passed directly as button content.
     */
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        if (vm.loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text("确认修改")
    }
}
