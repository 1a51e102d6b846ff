/*
 * Draws one gallery thumbnail cell. It loads the URI at the given index with Coil, and a tap hands
 * that URI to the view model through ImagePickerPickImage.
 */
package com.drarevan.app.ui

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.drarevan.app.vm.AppViewModel

class ImagePickerItemContent(
    private val items: List<Uri>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val uri = items[index]
        // Padding comes before aspectRatio, so the square is sized inside the 1dp inset and Crop
        // fills it; the click area is that inner square, not the inset.
        AsyncImage(model = uri, contentDescription = "相册图片", modifier = Modifier.padding(all = 1.dp).aspectRatio(ratio = 1f).clickable(onClick = ImagePickerPickImage(vm, uri)), contentScale = ContentScale.Crop)
    }
}
