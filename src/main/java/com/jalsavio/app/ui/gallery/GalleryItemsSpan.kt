/*
 * Turns a span function that takes an image into the index-based span callback a lazy grid uses.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.jalsavio.app.data.ImageItem

private class GalleryItemsSpan(
    private val span: (LazyGridItemSpanScope, ImageItem) -> GridItemSpan,
    private val items: List<ImageItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index is looked up in the captured items, so that list must be the one the grid was
     * given, and an index outside it throws.
     */
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int,
    ) = span(p1, items[p2])
}
