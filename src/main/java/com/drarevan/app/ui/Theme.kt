/*
 * Defines light and dark Material 3 color schemes and wraps composable content in one of them.
 * DrarevanTheme checks the system dark-mode setting and hands the matching scheme to
 * MaterialTheme, so descendants reading MaterialTheme.colorScheme get these colors.
 */
package com.drarevan.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 浅色主题的主色。 */
val Green = Color(0xFF2E9E3E)
/** 深色主题的主色。 */
val GreenBright = Color(0xFF43B649)
/** 浅色主题的 primaryContainer。 */
val GreenLight = Color(0xFFC8E6C9)
/** 暖金。 */
val Gold = Color(0xFFD4AF37)
val GoldBright = Color(0xFFE8C45A)

/**
 * Roles left out here, such as onBackground and onSurface, keep lightColorScheme's defaults,
 * whereas Dark sets them explicitly.
 */
private val Light = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    primaryContainer = GreenLight,
    onPrimaryContainer = Color(0xFF001E4A),
    secondary = Color(0xFF546E7A),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCFE8FF),
    onSecondaryContainer = Color(0xFF001D36),
    tertiary = Color(0xFF546E7A),
    onTertiary = Color.White,
    background = Color(0xFFF8F9FF),
    surface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFFE8EDF4),
    onSurfaceVariant = Color(0xFF42474E)
)

/**
 * Dark surfaces step from background to surface to surfaceVariant, each paired with a light
 * on-color for contrast.
 */
private val Dark = darkColorScheme(
    primary = GreenBright,
    onPrimary = Color(0xFF001E4A),
    primaryContainer = Color(0xFF003580),
    onPrimaryContainer = Color(0xFFD4E3FF),
    secondary = Color(0xFF90A4AE),
    onSecondary = Color(0xFF001D36),
    secondaryContainer = Color(0xFF002849),
    onSecondaryContainer = Color(0xFFCFE8FF),
    tertiary = Color(0xFF90A4AE),
    onTertiary = Color(0xFF001D36),
    background = Color(0xFF0D1117),
    onBackground = Color(0xFFE6EDF3),
    surface = Color(0xFF161B22),
    onSurface = Color(0xFFE6EDF3),
    surfaceVariant = Color(0xFF1C2333),
    onSurfaceVariant = Color(0xFF9BA8B5)
)

@Composable
fun DrarevanTheme(content: @Composable () -> Unit) {
    // Only the system setting decides the scheme, since this function takes no parameter to
    // override it.
    val dark = isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = if (dark) Dark else Light,
        content = content
    )
}
