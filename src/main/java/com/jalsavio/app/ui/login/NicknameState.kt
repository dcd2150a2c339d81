/*
 * Returns a newly created MutableState initialized to the empty string; instances are never shared
 * between calls.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class NicknameState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
