/*
 * Closes the guide and switches the tab state to "membership". PlansScreenGuideClose closes it but
 * leaves the tab unchanged.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class PlansScreenGuideDismiss(
    private val guideOpen: MutableState<Boolean>,
    private val tab: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        guideOpen.value = false
        tab.value = "membership"
    }
}
