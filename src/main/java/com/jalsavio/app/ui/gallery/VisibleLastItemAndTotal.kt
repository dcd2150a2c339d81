/*
 * Pairs the grid's last visible item index with the loaded image count, using 0 when no item is
 * visible.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.foundation.lazy.grid.LazyGridState

internal class VisibleLastItemAndTotal(
    private val gridState: LazyGridState,
    private val vm: GalleryViewModel,
) : () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> =
        (gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to vm.images.size
}
