/*
 * Click handler that sets the shared confirmLogout state to true, so composables reading it
 * recompose.
 */
package com.jalsavio.app.ui.profile

import androidx.compose.runtime.MutableState

internal class ShowLogoutConfirm(
    private val confirmLogout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = true
    }
}
