/*
 * Maps the Dimens corner radii onto named rounded shapes, so components that share a radius change
 * together when that Dimens value changes.
 */
package com.jalsavio.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

/** Shape tokens — named corner shapes built from the [Dimens] radii. */
object AppShapes {
    val card = RoundedCornerShape(Dimens.radiusMd)

    val cardSmall = RoundedCornerShape(Dimens.radiusSm)

    val hero = RoundedCornerShape(Dimens.radiusLg)

    /**
     * field and button use radiusSm, the same as cardSmall, so editing radiusSm reshapes all
     * three.
     */
    val field = RoundedCornerShape(Dimens.radiusSm)

    val button = RoundedCornerShape(Dimens.radiusSm)

    val buttonSmall = RoundedCornerShape(Dimens.radiusXs)

    val chip = RoundedCornerShape(Dimens.radiusXs)

    /** Only the top corners are rounded. */
    val sheet = RoundedCornerShape(topStart = Dimens.radiusXl, topEnd = Dimens.radiusXl)

    /** Fully rounded ends, for tags and badges. */
    val pill = RoundedCornerShape(50)
}
