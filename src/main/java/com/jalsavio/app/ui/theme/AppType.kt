/*
 * Standalone Compose text styles for direct use, separate from the Material typography scale; some
 * add negative letter-spacing where their AppTypography counterparts keep zero.
 */
package com.jalsavio.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Semantic type styles. These are plain [TextStyle]s alongside the M3
 * [AppTypography]; they carry no color.
 */
object AppType {
    /**
     * The size and line height match displaySmall in AppTypography, but the -0.5sp tracking pulls
     * the letters tighter.
     */
    val display = TextStyle(
        fontSize = 28.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 36.sp,
        letterSpacing = (-0.5).sp
    )

    /**
     * Same size, weight and line height as headlineMedium, with -0.3sp tracking added.
     */
    val headline = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.3).sp, lineHeight = 30.sp)

    val title = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp, lineHeight = 24.sp)

    val subtitle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp, lineHeight = 22.sp)

    /**
     * body and bodyStrong differ only in weight, and both use bodyMedium's 14.5sp size and 22sp
     * line height.
     */
    val body = TextStyle(fontSize = 14.5.sp, letterSpacing = 0.sp, lineHeight = 22.sp)

    val bodyStrong = TextStyle(fontSize = 14.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp, lineHeight = 22.sp)

    val caption = TextStyle(fontSize = 13.sp, letterSpacing = 0.sp, lineHeight = 19.sp)

    /**
     * Matches labelSmall exactly: 11.5sp, Medium weight, 16sp line height.
     */
    val micro = TextStyle(fontSize = 11.5.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.sp, lineHeight = 16.sp)

    /** Bold + slight negative tracking. */
    val stat = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp, lineHeight = 26.sp)

    /** Names the request screens read; each is one of the styles above. */
    val label = micro
    val button = bodyStrong
    val sectionTitle = subtitle
    val cardTitle = bodyStrong
}
