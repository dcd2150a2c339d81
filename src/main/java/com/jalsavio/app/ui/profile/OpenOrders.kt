/*
 * Click handler that forwards SubPage.ORDERS to the supplied navigation callback.
 */
package com.jalsavio.app.ui.profile

import com.jalsavio.app.ui.more.SubPage

internal class OpenOrders(
    private val onOpenSub: (SubPage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenSub(SubPage.ORDERS)
    }
}
