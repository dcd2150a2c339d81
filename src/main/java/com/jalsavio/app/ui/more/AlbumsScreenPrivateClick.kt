/*
 * Click handler that sets the shared visibility state to false when invoked.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class AlbumsScreenPrivateClick(
    private val isPublicState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isPublicState.value = false
    }
}
