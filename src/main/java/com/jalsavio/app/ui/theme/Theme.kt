/*
 * Supplies the app's Material 3 theme: two fixed color palettes, one light and one dark, and a
 * composable wrapper that picks one of them and passes it, together with AppTypography, to
 * MaterialTheme for everything drawn inside content.
 */
package com.jalsavio.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light palette; any color role not set here keeps the default from lightColorScheme.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF165DFF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8F3FF),
    onPrimaryContainer = Color(0xFF0E42D2),
    secondary = Color(0xFF4080FF),
    onSecondary = Color.White,
    background = Color(0xFFF7F8FA),
    onBackground = Color(0xFF1D2129),
    surface = Color.White,
    onSurface = Color(0xFF1D2129),
    surfaceVariant = Color(0xFFF2F3F5),
    onSurfaceVariant = Color(0xFF4E5969),
    error = Color(0xFFF53F3F),
    errorContainer = Color(0xFFFFECE8),
    onErrorContainer = Color(0xFFCB2634),
    outline = Color(0xFFE5E6EB),
    outlineVariant = Color(0xFFF2F3F5),
)

/**
 * Dark palette overriding the same roles as the light one, so both modes differ only in these
 * roles and in the darkColorScheme defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF3C7EFF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF16305E),
    onPrimaryContainer = Color(0xFFD6E4FF),
    secondary = Color(0xFF5A93FF),
    onSecondary = Color(0xFF08202F),
    background = Color(0xFF17171A),
    onBackground = Color(0xFFF7F8FA),
    surface = Color(0xFF1D1D20),
    onSurface = Color(0xFFF7F8FA),
    surfaceVariant = Color(0xFF2E2E30),
    onSurfaceVariant = Color(0xFFA9AEB8),
    error = Color(0xFFF76560),
    errorContainer = Color(0xFF3B1E1E),
    onErrorContainer = Color(0xFFFFD6D6),
    outline = Color(0xFF343436),
    outlineVariant = Color(0xFF2E2E30),
)

@Composable
fun JalsavioTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
