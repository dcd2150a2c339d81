/*
 * Closes the create-token dialog by clearing its shared visibility flag, without submitting
 * anything.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class DismissCreateAction(
    private val showCreateState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showCreateState.value = false
    }
}
