/*
 * Picks what the button shows from the view model's loading flag, read during composition: a small
 * progress indicator while the flag is true, a text label otherwise.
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

// Import button label; shows a spinner while the import is running.
@Composable
internal fun RowScope.ImportWalletButtonContent(
    vm: AppViewModel,
) {
    if (vm.loading) {
        // The fixed 20dp size and 2dp stroke keep the spinner small inside the button row.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("导入并登录")
    }
}
