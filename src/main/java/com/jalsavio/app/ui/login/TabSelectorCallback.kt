/*
 * Writes the chosen tab index into the shared state exactly as given.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

private class TabSelectorCallback(
    private val tab: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(newValue: Int) {
        tab.value = newValue
    }
}
