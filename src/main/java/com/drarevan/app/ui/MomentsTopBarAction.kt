/*
 * Supplies the moments top bar's camera button. The row scope is unused. Tapping the button only
 * sets the view model's showPostMoment flag to true, and whatever observes that flag reacts to it.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.drarevan.app.vm.AppViewModel

internal class MomentsTopBarAction(
    private val vm: AppViewModel,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        topAppBarScope: RowScope,
    ) {
        IconButton(onClick = { vm.showPostMoment = true }) {
            Icon(XsIcon("photo_camera"), contentDescription = "发布朋友圈")
        }
    }
}
