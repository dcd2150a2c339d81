/*
 * Click handler that forwards SubPage.TICKETS to the given sub-page navigation callback.
 */
package com.jalsavio.app.ui.profile

import com.jalsavio.app.ui.more.SubPage

internal class OpenTickets(
    private val onOpenSub: (SubPage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenSub(SubPage.TICKETS)
    }
}
