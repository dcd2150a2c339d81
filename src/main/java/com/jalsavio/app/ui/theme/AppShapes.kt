/*
 * Maps the Dimens corner radii onto named rounded shapes, so components that share a radius change
 * together when that Dimens value changes.
 */
package com.jalsavio.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

/** Shape tokens — named corner shapes built from the [Dimens] radii. */
object AppShapes {
    val Card = RoundedCornerShape(Dimens.RadiusMd)

    val CardSmall = RoundedCornerShape(Dimens.RadiusSm)

    val Hero = RoundedCornerShape(Dimens.RadiusLg)

    /**
     * Field and Button use RadiusSm, the same as CardSmall, so editing RadiusSm reshapes all
     * three.
     */
    val Field = RoundedCornerShape(Dimens.RadiusSm)

    val Button = RoundedCornerShape(Dimens.RadiusSm)

    val ButtonSmall = RoundedCornerShape(Dimens.RadiusXs)

    val Chip = RoundedCornerShape(Dimens.RadiusXs)

    /** Only the top corners are rounded. */
    val Sheet = RoundedCornerShape(topStart = Dimens.RadiusXl, topEnd = Dimens.RadiusXl)
}
