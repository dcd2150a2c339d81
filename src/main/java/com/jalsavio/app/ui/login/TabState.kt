/*
 * Factory for a new MutableState starting at 0, the index that selects the login form.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class TabState : () -> MutableState<Int> {
    override fun invoke(): MutableState<Int> = mutableStateOf(0)
}
