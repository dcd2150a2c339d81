/*
 * Function object that asks the profile view model to refresh.
 */
package com.jalsavio.app.ui.profile

internal class RefreshAction(
    private val vm: ProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
