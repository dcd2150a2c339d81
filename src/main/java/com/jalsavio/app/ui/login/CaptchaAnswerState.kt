/*
 * Factory for a new MutableState holding an empty string; each call returns a separate instance.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class CaptchaAnswerState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
