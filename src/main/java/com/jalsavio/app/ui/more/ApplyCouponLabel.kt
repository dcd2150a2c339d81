/*
 * Labels the apply-coupon button, showing an ellipsis instead while the view model reports a price
 * calculation loading.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ApplyCouponLabel(
    private val vm: PlansViewModel,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (vm.calcLoading) "…" else "应用")
    }
}
