/*
 * Renders the pay button text, which shows the formatted total only when the original price is
 * positive.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PayButtonLabel(
    private val origin: Double,
    private val total: Double,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            if (origin > 0) {
                "去支付 ¥${money(total)}"
            } else {
                "去支付"
            },
        )
    }
}
