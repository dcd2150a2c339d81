/*
 * Composable grid footer that shows the view model's load-more progress and calls loadMore when
 * triggered.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.jalsavio.app.ui.LoadMoreFooter

internal class GalleryFooterLambda(
    private val vm: GalleryViewModel,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        // hasMore is always true here; only loading follows view model state.
        LoadMoreFooter(
            hasMore = true,
            loadingMore = vm.loadingMore,
            onLoadMore = vm::loadMore,
        )
    }
}
