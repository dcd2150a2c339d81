/*
 * Composable lambda that draws a skeleton placeholder grid sized to the view model's column count.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.Composable
import com.jalsavio.app.ui.SkeletonGrid

internal class GallerySkeletonGridLambda(
    private val vm: GalleryViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SkeletonGrid(columns = vm.columns)
    }
}
