/*
 * Factory producing a new MutableState with an empty initial value on each call.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class RegPasswordState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
