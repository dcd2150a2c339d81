/*
 * Behaves like UpdateColumnsClick: sets the columns to n through the view model, then closes the
 * dialog.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.MutableState

private class UpdateColumnsClick2(
    private val vm: GalleryViewModel,
    private val n: kotlin.Int,
    private val showColumnsDialog: MutableState<kotlin.Boolean>,
) : () -> kotlin.Unit {
    override fun invoke() {
        vm.updateColumns(n)
        showColumnsDialog.value = false
    }
}
