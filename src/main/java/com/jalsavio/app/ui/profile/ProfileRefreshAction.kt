/*
 * Forwards a profile refresh request straight to the view model.
 */
package com.jalsavio.app.ui.profile

internal fun ProfileRefreshAction(vm: ProfileViewModel) {
    vm.refresh()
}
