/*
 * Copies each edited text into the shared name state that album creation later reads.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class AlbumNameChangeHandler(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(newValue: String) {
        name.value = newValue
    }
}
