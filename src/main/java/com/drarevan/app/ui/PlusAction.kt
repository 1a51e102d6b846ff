/*
 * Bundles an icon, a label and a click callback into one value.
 */
package com.drarevan.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PlusAction(val icon: ImageVector, val label: String, val onClick: () -> Unit)
