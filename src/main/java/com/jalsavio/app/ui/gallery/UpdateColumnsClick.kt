/*
 * Applies column count n through the view model, then hides the columns dialog by clearing its
 * state.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.MutableState

private class UpdateColumnsClick(
    private val vm: GalleryViewModel,
    private val n: kotlin.Int,
    private val showColumnsDialog: MutableState<kotlin.Boolean>,
) : () -> kotlin.Unit {
    override fun invoke() {
        vm.updateColumns(n)
        showColumnsDialog.value = false
    }
}
