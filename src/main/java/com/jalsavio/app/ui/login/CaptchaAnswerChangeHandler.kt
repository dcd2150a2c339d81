/*
 * Saves every captcha answer edit and clears the view model's error, so an old failure disappears.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

internal class CaptchaAnswerChangeHandler(
    private val vm: LoginViewModel,
    private val captchaAnswer: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        captchaAnswer.value = newValue; vm.clearError()
    }
}
