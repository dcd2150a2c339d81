/*
 * Resets the blocked plan to null, so no plan is marked as blocked.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState
import com.jalsavio.app.data.PlanItem

internal class PlansScreenClearBlockedPlan(
    private val blockedPlan: MutableState<PlanItem?>,
) : () -> Unit {
    override fun invoke() {
        blockedPlan.value = null
    }
}
