/*
 * Fixed dp values for spacing, corner radii and component sizes; AppShapes builds all its rounded
 * shapes from the radius values here.
 */
package com.jalsavio.app.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing / radius / size tokens. */
object Dimens {
    // Spacing scale (dp)
    val Space1 = 4.dp
    val Space2 = 8.dp
    val Space3 = 12.dp
    val Space4 = 16.dp
    val Space5 = 20.dp
    val Space6 = 24.dp
    val Space7 = 48.dp
    val Space8 = 32.dp
    val Space9 = 96.dp
    val Space10 = 128.dp

    // Corner radii
    val RadiusXs = 6.dp
    /**
     * RadiusXs through RadiusXl back every AppShapes shape, and RadiusSm alone is shared by
     * CardSmall, Field and Button.
     */
    val RadiusSm = 8.dp
    val RadiusMd = 12.dp
    val RadiusLg = 16.dp
    /**
     * AppShapes uses RadiusXl only for Sheet's top two corners.
     */
    val RadiusXl = 20.dp

    // Fixed component sizes
    val ButtonHeight = 52.dp
    val ButtonHeightSm = 40.dp
    val TopBarHeight = 56.dp
    /** Minimum touch target. */
    val MinTouch = 48.dp
    /** Standard page padding. */
    val PagePadding = 16.dp
    /** Standard inner card padding. */
    val CardPadding = 16.dp
    val IconXs = 16.dp
    val IconSm = 18.dp
    val IconMd = 20.dp
    val IconLg = 24.dp
    val IconXl = 34.dp
    val IconEmpty = 36.dp
    val Avatar = 64.dp
    val Border = 1.dp
    /** Standard grid cell gap. */
    val GridGap = 10.dp
}
