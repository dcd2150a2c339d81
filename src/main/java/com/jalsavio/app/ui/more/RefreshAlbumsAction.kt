/*
 * Zero-argument callback that simply asks the albums view model to refresh.
 */
package com.jalsavio.app.ui.more

internal class RefreshAlbumsAction(private val vm: AlbumsViewModel) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
