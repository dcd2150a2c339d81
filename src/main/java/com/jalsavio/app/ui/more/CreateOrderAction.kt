/*
 * Places an order for the plan with the current option index and coupon text, then closes the
 * detail view.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState
import com.jalsavio.app.data.PlanItem

internal class CreateOrderAction(
    private val vm: PlansViewModel,
    private val plan: PlanItem,
    private val selectedIndex: MutableState<Int>,
    private val coupon: MutableState<String>,
    private val detailPlan: MutableState<PlanItem?>,
) : () -> Unit {
    override fun invoke() {
        // Ignore taps while an order is already being submitted.
        if (vm.submitting) {
            return
        }
        vm.createOrder(plan.id, selectedIndex.value, coupon.value)
        detailPlan.value = null
        // Drops the computed price so a reopened detail does not show a stale total.
        vm.clearCalc()
    }
}
