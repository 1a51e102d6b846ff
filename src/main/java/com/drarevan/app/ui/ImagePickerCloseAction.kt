/*
 * Callback that asks the view model to close the image picker.
 */
package com.drarevan.app.ui

import com.drarevan.app.vm.AppViewModel

internal class ImagePickerCloseAction(
    private val vm: AppViewModel
) : Function0<Unit> {
    override fun invoke() {
        vm.closeImagePicker()
    }
}
