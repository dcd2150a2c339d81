/*
 * Stores each edited intro text in shared state, which album creation later reads.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class AlbumIntroChangeHandler(private val intro: MutableState<String>) : (String) -> Unit {
    override fun invoke(newValue: String) {
        intro.value = newValue
    }
}
