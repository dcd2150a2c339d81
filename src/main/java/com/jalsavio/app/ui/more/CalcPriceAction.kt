/*
 * Requests a price for the plan. The option index and coupon are read when invoked, so the latest
 * edits are used.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState
import com.jalsavio.app.data.PlanItem

internal class CalcPriceAction(
    private val vm: PlansViewModel,
    private val plan: PlanItem,
    private val selectedIndex: MutableState<Int>,
    private val coupon: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        vm.calcPrice(plan.id, selectedIndex.value, coupon.value)
    }
}
