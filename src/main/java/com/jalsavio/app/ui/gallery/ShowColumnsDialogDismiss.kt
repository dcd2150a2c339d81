/*
 * Closes the columns dialog by setting its shared visibility state to false.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.MutableState

private class ShowColumnsDialogDismiss(
    private val showColumnsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showColumnsDialog.value = false
    }
}
