/*
 * Fixed Compose colors for success, warning and danger states; success and warning each have a
 * dark variant, while danger has only a single value.
 */
package com.jalsavio.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic status colors, kept as named tokens so cards can pick them without
 * reaching for raw hex.
 */
object AppColors {
    val success = Color(0xFF00B42A)
    val successDark = Color(0xFF23C343)
    val warning = Color(0xFFFF7D00)
    val warningDark = Color(0xFFFF9A2E)
    val danger = Color(0xFFF53F3F)
}
