/*
 * Closes the plus panel and requests whichever permission string is passed in as galleryPerm. The
 * launcher's result callback decides what happens next.
 */
package com.drarevan.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class GalleryPermissionClick(private val galleryPermLauncher: ManagedActivityResultLauncher<String, Boolean>, private val galleryPerm: String, private val showPlusDelegate: MutableState<Boolean>) : () -> Unit { override fun invoke() {
                                showPlusDelegate.value = false
                                galleryPermLauncher.launch(galleryPerm)
                            } }
