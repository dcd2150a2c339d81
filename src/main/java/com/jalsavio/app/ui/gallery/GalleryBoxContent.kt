/*
 * Wraps the gallery grid in a box that watches raw pointer input only while manage mode is on, and
 * leaves manage mode on a tap that did not move and that no card took. The grid's column count,
 * bottom padding and spacing come from GalleryViewModel and Dimens. Its content is a
 * GalleryGridContent rebuilt with the current images on every composition.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.jalsavio.app.data.ImageItem
import com.jalsavio.app.ui.theme.Dimens

private class GalleryBoxContent(
    private val vm: GalleryViewModel,
    private val gridState: LazyGridState,
    private val viewerItem: MutableState<ImageItem?>,
) : @Composable (List<ImageItem>) -> Unit {
    @Composable
    override fun invoke(images: List<ImageItem>) {
        Box(
            modifier =
                Modifier.fillMaxSize()
                    .pointerInput(vm.manageMode) {
                        if (!vm.manageMode) return@pointerInput
                        // A tap without movement that no card consumed leaves manage mode
                        awaitEachGesture {
                            // With requireUnconsumed = false, tracking starts even when the cards
                            // or the grid have already consumed the down event.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            var hasMovement = false
                            while (true) {
                                val event = awaitPointerEvent()
                                // Only the first pointer change is checked, so other fingers are
                                // ignored.
                                val pointer = event.changes.first()
                                if (!pointer.pressed) {
                                    if (!hasMovement && !pointer.isConsumed) vm.toggleManage(false)
                                    break
                                }
                                // Movement is measured from the press point, so small steps add up:
                                // once the pointer is more than 10f away, it counts as movement.
                                if (!hasMovement && (pointer.position - down.position).getDistance() > 10f) {
                                    hasMovement = true
                                }
                            }
                        }
                    },
            contentAlignment = Alignment.TopStart,
        ) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(vm.columns),
                state = gridState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = if (vm.manageMode) 88.dp else Dimens.space5),
                verticalArrangement = Arrangement.spacedBy(Dimens.gridGap),
                horizontalArrangement = Arrangement.spacedBy(Dimens.gridGap),
                content = GalleryGridContent(images, vm, viewerItem),
            )
        }
    }
}
