/*
 * Click handler that forwards SubPage.REDEEM to the supplied navigation callback.
 */
package com.jalsavio.app.ui.profile

import com.jalsavio.app.ui.more.SubPage

internal class OpenRedeem(
    private val onOpenSub: (SubPage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenSub(SubPage.REDEEM)
    }
}
