/*
 * Menu callback that closes the menu and then opens the column-count dialog, switching the two
 * shared flags in that order.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.MutableState

internal class OpenColumnsDialogAction(
    private val menuOpen: MutableState<Boolean>,
    private val showColumnsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        showColumnsDialog.value = true
    }
}
