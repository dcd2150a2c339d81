/*
 * Forwards a profile refresh request straight to the view model.
 */
package com.jalsavio.app.ui.profile

private fun ProfileRefreshAction(vm: ProfileViewModel) {
    vm.refresh()
}
