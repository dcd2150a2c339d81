/*
 * Span lambda that makes an item fill a whole grid row.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GalleryItemSpanLambda(
    private val vm: GalleryViewModel,
) : (LazyGridItemSpanScope) -> GridItemSpan {
    /**
     * The span equals the column count, so with 3 columns this returns GridItemSpan(3).
     */
    override fun invoke(scope: LazyGridItemSpanScope) = GridItemSpan(vm.columns)
}
