/*
 * Draws the gallery cell for the image at a grid index. The thumbnail comes from the view model's
 * local URI. Selection comes from selectedKeys. A click toggles selection in manage mode and
 * otherwise opens the viewer through the shared viewer state.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalsavio.app.data.ImageItem

private class GalleryItemContent(
    private val items: List<ImageItem>,
    private val vm: GalleryViewModel,
    private val viewerItemState: MutableState<ImageItem?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // A cell shows as selected only when its image has a non-null key found in selectedKeys.
        GalleryCell(
            item = item,
            uri = vm.localUri(item.key),
            manageMode = vm.manageMode,
            selected =
                item.key != null &&
                    vm.selectedKeys.contains(item.key),
            onClick = {
                if (vm.manageMode) {
                    // An image without a key can't be selected, so clicking it here does nothing.
                    item.key?.let(vm::toggleSelect)
                } else {
                    viewerItemState.value = item
                }
            },
        )
    }
}
