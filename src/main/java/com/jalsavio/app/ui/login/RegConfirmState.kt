/*
 * Creates a separate MutableState beginning as an empty string each time it is invoked.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class RegConfirmState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
