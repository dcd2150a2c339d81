/*
 * Menu callback that closes the menu before asking the view model to refresh the gallery.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.MutableState

internal class RefreshAndCloseMenuAction(private val vm: GalleryViewModel, private val menuOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        vm.refresh()
    }
}
