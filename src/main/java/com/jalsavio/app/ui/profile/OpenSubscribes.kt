/*
 * Click handler that forwards SubPage.SUBSCRIBES to the supplied sub-page navigation callback.
 */
package com.jalsavio.app.ui.profile

import com.jalsavio.app.ui.more.SubPage

internal class OpenSubscribes(
    private val onOpenSub: (SubPage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenSub(SubPage.SUBSCRIBES)
    }
}
