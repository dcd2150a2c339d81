/*
 * Fixed dp values for spacing, corner radii and component sizes; AppShapes builds all its rounded
 * shapes from the radius values here.
 */
package com.jalsavio.app.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing / radius / size tokens. */
object Dimens {
    // Spacing scale (dp)
    val space1 = 4.dp
    val space2 = 8.dp
    val space3 = 12.dp
    val space4 = 16.dp
    val space5 = 20.dp
    val space6 = 24.dp
    val space7 = 32.dp
    val space8 = 48.dp
    val space9 = 96.dp
    val space10 = 128.dp

    // Corner radii
    val radiusXs = 6.dp
    /**
     * radiusXs through radiusXl back every AppShapes shape but pill, and radiusSm alone is shared
     * by cardSmall, field and button.
     */
    val radiusSm = 8.dp
    val radiusMd = 12.dp
    val radiusLg = 16.dp
    /**
     * AppShapes uses radiusXl only for sheet's top two corners.
     */
    val radiusXl = 20.dp

    // Fixed component sizes
    val buttonHeight = 52.dp
    val buttonHeightSm = 40.dp
    val topBarHeight = 56.dp
    /** Minimum touch target. */
    val minTouch = 48.dp
    /** Standard page padding. */
    val pagePadding = 16.dp
    /** Standard inner card padding. */
    val cardPadding = 16.dp
    val iconXs = 16.dp
    val iconSm = 18.dp
    val iconMd = 20.dp
    val iconLg = 24.dp
    val iconXl = 34.dp
    val iconEmpty = 36.dp
    val avatar = 64.dp
    val border = 1.dp
    /** Standard grid cell gap. */
    val gridGap = 10.dp
}
