/*
 * Click handler that asks the plans view model to refresh.
 */
package com.jalsavio.app.ui.more

internal class PlansScreenRefresh(
    private val vm: PlansViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
