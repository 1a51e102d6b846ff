/*
 * Click callback bound to one URI; invoking it passes that URI to vm.pickGalleryImage.
 */
package com.drarevan.app.ui

import android.net.Uri
import com.drarevan.app.vm.AppViewModel

internal class ImagePickerPickImage(
    private val vm: AppViewModel,
    private val uri: Uri
) : Function0<Unit> {
    override fun invoke() {
        vm.pickGalleryImage(uri)
    }
}
