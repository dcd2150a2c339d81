/*
 * Applies column count n through the view model, then hides the columns dialog by clearing its
 * state.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.MutableState

private class UpdateColumnsClick(
    private val vm: GalleryViewModel,
    private val n: Int,
    private val showColumnsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.updateColumns(n)
        showColumnsDialog.value = false
    }
}
