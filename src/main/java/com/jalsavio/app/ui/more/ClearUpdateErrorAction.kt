/*
 * Click handler that clears the shared update error, so the UI no longer shows it.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class ClearUpdateErrorAction(
    private val updateError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        updateError.value = null
    }
}
