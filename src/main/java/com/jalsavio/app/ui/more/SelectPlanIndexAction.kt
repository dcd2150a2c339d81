/*
 * Selects an option index and drops the computed price, since it belonged to the previous option.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class SelectPlanIndexAction(
    private val index: Int,
    private val vm: PlansViewModel,
    private val selectedIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        selectedIndex.value = index
        vm.clearCalc()
    }
}
