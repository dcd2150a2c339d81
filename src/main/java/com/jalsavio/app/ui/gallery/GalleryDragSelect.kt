/*
 * Adds drag-to-select to the gallery grid. In manage mode, a long press followed by a drag adds
 * every visible cell the pointer touches to the view model's selection. Each drag move sends both
 * its previous and its new position through selectAt, so a press that never moves is left to the
 * cell's own tap.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.input.pointer.PointerInputScope

@Suppress("SuspendFunctionOnCoroutineScope")
suspend fun PointerInputScope.galleryDragSelect(
    vm: GalleryViewModel,
    gridState: LazyGridState,
) {
    // The check runs once, when the detector starts. Leaving manage mode later does not stop a
    // detector that is already running unless this pointer input block is restarted.
    if (!vm.manageMode) return
    detectDragGesturesAfterLongPress(
        onDrag = { change, _ ->
            change.consume()
            selectAt(gridState, vm, change.previousPosition.x, change.previousPosition.y)
            selectAt(gridState, vm, change.position.x, change.position.y)
        },
    )
}

// Adds the visible cell under the point to the selection; never deselects.
private fun selectAt(
    state: LazyGridState,
    model: GalleryViewModel,
    x: Float,
    y: Float,
) {
    // Only visible items are hit-tested, with inclusive edges, so a point on a shared border
    // matches the first item listed.
    val info =
        state.layoutInfo.visibleItemsInfo.firstOrNull { item ->
            x >= item.offset.x && x <= item.offset.x + item.size.width &&
                y >= item.offset.y && y <= item.offset.y + item.size.height
        } ?: return
    // The layout index is read straight from images; an index past the end selects nothing.
    val img = model.images.getOrNull(info.index) ?: return
    val key = img.key ?: return
    // The membership check keeps a drag back over a selected cell from deselecting it.
    if (key !in model.selectedKeys) model.toggleSelect(key)
}
