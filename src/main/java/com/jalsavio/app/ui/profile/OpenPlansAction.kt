/*
 * Asks the caller's navigation callback to open the plans sub-page.
 */
package com.jalsavio.app.ui.profile

import com.jalsavio.app.ui.more.SubPage

internal fun OpenPlansAction(onOpenSub: (SubPage) -> Unit) {
    onOpenSub(SubPage.PLANS)
}
