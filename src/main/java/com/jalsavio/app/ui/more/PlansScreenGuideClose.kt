/*
 * Closes the guide by clearing guideOpen and leaves every other screen state untouched.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class PlansScreenGuideClose(
    private val guideOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        guideOpen.value = false
    }
}
