/*
 * Callback that resets the shared search text to an empty string.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.MutableState

internal class ClearSearchAction(private val searchText: MutableState<String>) : () -> Unit {
    override fun invoke() {
        searchText.value = ""
    }
}
