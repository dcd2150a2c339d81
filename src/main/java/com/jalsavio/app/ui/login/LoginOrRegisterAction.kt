/*
 * Submits the form the current tab shows. It clears focus first, then calls vm.login for tab 0 or
 * vm.register for any other tab.
 */
package com.jalsavio.app.ui.login

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class LoginOrRegisterAction(
    val focusManager: FocusManager,
    val vm: LoginViewModel,
    val onLoggedIn: () -> Unit,
    val tabState: MutableState<Int>,
    val accountState: MutableState<String>,
    val passwordState: MutableState<String>,
    val usernameState: MutableState<String>,
    val nicknameState: MutableState<String>,
    val emailState: MutableState<String>,
    val regPasswordState: MutableState<String>,
    val regConfirmState: MutableState<String>,
    val captchaAnswerState: MutableState<String>,
    val context: Context,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        // The tab and field values are read when the action runs, not when it is built, so the
        // latest input is always submitted. The registration callback is a new
        // RegisterResultHandler that shares the captcha state, so a success clears the typed
        // answer.
        if (tabState.value == 0) vm.login(accountState.value, passwordState.value, onLoggedIn)
        else vm.register(
            usernameState.value,
            nicknameState.value,
            emailState.value,
            regPasswordState.value,
            regConfirmState.value,
            captchaAnswerState.value,
            RegisterResultHandler(vm, context, onLoggedIn, captchaAnswerState)::invoke,
        )
    }
}
