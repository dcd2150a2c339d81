/*
 * Bound to one strategy item, invoking it asks the view model to select that item's id.
 */
package com.jalsavio.app.ui.upload

import com.jalsavio.app.data.StrategyItem

internal class SelectStrategyAction(
    private val vm: UploadViewModel,
    private val item: StrategyItem,
) : () -> Unit {
    override fun invoke() {
        vm.selectStrategy(item.id)
    }
}
