/*
 * Feeds a lazy grid with one GalleryCell per image, keyed by image key, then adds a full-width spinner
 * footer while vm.page is below vm.lastPage. Taps and long presses go through GalleryViewModel's
 * selection and manage-mode state, or set the shared viewerItem state. Composing the footer is
 * what calls vm.loadMore(), so paging happens as the user scrolls to the end.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalsavio.app.data.ImageItem
import com.jalsavio.app.ui.theme.Dimens

internal class GalleryGridContent(
    private val images: List<ImageItem>,
    private val vm: GalleryViewModel,
    private val viewerItem: MutableState<ImageItem?>,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // Keys come from the image key (with GalleryItemKeyLambda's fallbacks), so keys must be
        // unique within images, because lazy grids reject duplicate keys.
        scope.items(
            items = images,
            key = GalleryItemKeyLambda,
            itemContent =
                { item ->
                    GalleryCell(
                        item = item,
                        uri = vm.localUri(item.key),
                        selected = item.key in vm.selectedKeys,
                        manageMode = vm.manageMode,
                        onClick = {
                            if (vm.manageMode) {
                                item.key?.let(vm::toggleSelect)
                            } else {
                                // Outside manage mode, a tap only publishes the item to
                                // viewerItem, and whatever observes that state acts on it.
                                viewerItem.value = item
                            }
                        },
                        onLongClick = {
                            if (!vm.manageMode) {
                                // Entering manage mode first and then toggling makes the pressed
                                // card the first item toggled, while in manage mode a long press
                                // works just like a tap.
                                vm.toggleManage(true)
                            }
                            item.key?.let(vm::toggleSelect)
                        },
                    )
                },
        )
        // Footer that loads the next page while more pages remain
        if (vm.page < vm.lastPage) {
            // The footer spans vm.columns cells so the spinner fills a whole row, and this must
            // match the column count the grid is built with.
            scope.item(
                span = { GridItemSpan(vm.columns) },
                content = {
                    LaunchedEffect(Unit) { vm.loadMore() }
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(Dimens.space4),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(Dimens.iconLg), strokeWidth = 2.dp)
                    }
                },
            )
        }
    }
}
