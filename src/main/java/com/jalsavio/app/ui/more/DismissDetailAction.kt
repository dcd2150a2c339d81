/*
 * Closes the plan detail and discards its price calculation, the same cleanup as ordering but
 * without submitting.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState
import com.jalsavio.app.data.PlanItem

internal class DismissDetailAction(
    private val vm: PlansViewModel,
    private val detailPlan: MutableState<PlanItem?>,
) : () -> Unit {
    override fun invoke() {
        detailPlan.value = null
        vm.clearCalc()
    }
}
