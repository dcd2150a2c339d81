/*
 * No-argument callback that simply asks the view model to refresh.
 */
package com.jalsavio.app.ui.gallery

internal class RefreshAction(private val vm: GalleryViewModel) : () -> Unit {
    override fun invoke() = vm.refresh()
}
