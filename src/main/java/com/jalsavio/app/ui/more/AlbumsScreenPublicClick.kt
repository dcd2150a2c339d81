/*
 * Click handler that sets the shared visibility state to true when invoked.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class AlbumsScreenPublicClick(
    private val isPublicState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isPublicState.value = true
    }
}
