/*
 * Same as OpenPlansAction: hands SubPage.PLANS to the supplied navigation callback.
 */
package com.jalsavio.app.ui.profile

import com.jalsavio.app.ui.more.SubPage

internal fun OpenPlansAltAction(onOpenSub: (SubPage) -> Unit) {
    onOpenSub(SubPage.PLANS)
}
