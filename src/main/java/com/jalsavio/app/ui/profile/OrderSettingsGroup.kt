/*
 * Renders five settings rows, separated by dividers, whose clicks open the subscribes, orders,
 * plans, redeem and tickets sub-pages through one shared onOpenSub callback. Each click handler is
 * a small function class wrapping that callback. The handlers are kept across recompositions with
 * remember keyed on onOpenSub, so a new callback yields new handlers and an unchanged one reuses
 * them.
 */
package com.jalsavio.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jalsavio.app.ui.RowDivider
import com.jalsavio.app.ui.SettingsRow
import com.jalsavio.app.ui.more.SubPage

internal class OrderSettingsGroup(
    private val onOpenSub: (SubPage) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SettingsRow(
            icon = Icons.AutoMirrored.Filled.ReceiptLong,
            label = "我的套餐",
            onClick = remember(onOpenSub) { OpenSubscribes(onOpenSub) },
        )
        // Dividers sit only between rows, so the five rows get four dividers.
        RowDivider()
        SettingsRow(
            icon = Icons.Default.Schedule,
            label = "订单记录",
            onClick = remember(onOpenSub) { OpenOrders(onOpenSub) },
        )
        RowDivider()
        SettingsRow(
            icon = Icons.Default.ShoppingCart,
            label = "购买服务",
            onClick = remember(onOpenSub) { OpenPlans(onOpenSub) },
        )
        RowDivider()
        SettingsRow(
            icon = Icons.Default.CardGiftcard,
            label = "兑换码",
            onClick = remember(onOpenSub) { OpenRedeem(onOpenSub) },
        )
        RowDivider()
        // This is the last row, so no divider follows it in this group.
        SettingsRow(
            icon = Icons.Default.SupportAgent,
            label = "我的工单",
            onClick = remember(onOpenSub) { OpenTickets(onOpenSub) },
        )
    }
}
