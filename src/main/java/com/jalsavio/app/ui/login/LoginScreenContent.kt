/*
 * Shows the login form when the tab index is 0 and the registration form for any other value. Each
 * field's MutableState is handed to a change handler together with the view model, and its current
 * value is passed through a matching value helper. The same state objects also go to the submit
 * handlers, so a submit sees whatever the fields last wrote. This class only reads these states or
 * passes them on; the caller creates and owns them.
 */
package com.jalsavio.app.ui.login

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

/**
 * Implements a composable function of the tab index. context is passed only to the registration
 * submit action, and onLoggedIn only to the two submit handlers.
 */
internal class LoginScreenContent(
    val focusManager: FocusManager,
    val vm: LoginViewModel,
    val accountState: MutableState<String>,
    val passwordState: MutableState<String>,
    val passwordVisibleState: MutableState<Boolean>,
    val onLoggedIn: () -> Unit,
    val usernameState: MutableState<String>,
    val nicknameState: MutableState<String>,
    val emailState: MutableState<String>,
    val regPasswordState: MutableState<String>,
    val regConfirmState: MutableState<String>,
    val regPasswordVisibleState: MutableState<Boolean>,
    val captchaAnswerState: MutableState<String>,
    val context: Context,
) : @Composable (Int) -> Unit {
    @Composable
    override fun invoke(tab: Int) {
        // Only the visibility toggles are wrapped in remember, so they stay the same instances
        // across recompositions. Every other handler is rebuilt on each call.
        if (tab == 0) LoginForm(
            accountState.value,
            AccountChangeHandler(vm, accountState),
            passwordState.value,
            PasswordChangeHandler(vm, passwordState),
            passwordVisibleState.value,
            remember { PasswordVisibilityToggle(passwordVisibleState) },
            focusManager,
            LoginSubmitHandler(focusManager, vm, onLoggedIn, accountState, passwordState),
        ) else RegisterForm(
            usernameState.value,
            UsernameChangeHandler(vm, usernameState),
            nicknameState.value,
            NicknameChangeHandler(vm, nicknameState),
            emailState.value,
            EmailChangeHandler(vm, emailState),
            regPasswordState.value,
            RegPasswordChangeHandler(vm, regPasswordState),
            regConfirmState.value,
            RegConfirmChangeHandler(vm, regConfirmState),
            regPasswordVisibleState.value,
            remember { RegPasswordVisibilityToggle(regPasswordVisibleState) },
            vm.captcha,
            vm.captchaLoading,
            captchaAnswerState.value,
            CaptchaAnswerChangeHandler(vm, captchaAnswerState),
            CaptchaRefreshAction(vm),
            emailHint(vm.options),
            focusManager,
            RegisterSubmitAction(focusManager, vm, usernameState, nicknameState, emailState, regPasswordState, regConfirmState, captchaAnswerState, context, onLoggedIn),
        )
    }
}
