/*
 * Click handler that forwards SubPage.PLANS to the supplied navigation callback.
 */
package com.jalsavio.app.ui.profile

import com.jalsavio.app.ui.more.SubPage

internal class OpenPlans(
    private val onOpenSub: (SubPage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenSub(SubPage.PLANS)
    }
}
