/*
 * Fills a lazy column with one PlanCard per plan, followed by a 16dp trailing spacer. A card click
 * writes either the blocked-plan state or the detail-plan state.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.jalsavio.app.data.PlanItem
import com.jalsavio.app.ui.theme.Dimens

internal class PlansScreenLazyContent(
    private val current: List<PlanItem>,
    private val vm: PlansViewModel,
    private val blockedPlan: MutableState<PlanItem?>,
    private val detailPlan: MutableState<PlanItem?>,
    private val selectedIndex: MutableState<Int>,
    private val coupon: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Plan ids are used as item keys, so they must be unique, because Compose rejects
        // duplicate keys.
        lazyColumn.items(current, key = { it.id }) { item ->
            PlanCard(item) {
                // Overseas plans are blocked; others open the detail sheet with a fresh selection
                if (isOverseasPlan(item)) {
                    blockedPlan.value = item
                } else {
                    // Opening a plan resets the selection index to 0, empties the coupon and
                    // clears the calculation, so an earlier plan's choices don't carry over.
                    detailPlan.value = item
                    selectedIndex.value = 0
                    coupon.value = ""
                    vm.clearCalc()
                }
            }
        }
        lazyColumn.item {
            Spacer(Modifier.height(Dimens.space4))
        }
    }
}
