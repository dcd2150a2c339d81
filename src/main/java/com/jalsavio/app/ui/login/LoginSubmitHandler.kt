/*
 * Joins the login form state with the navigation callback. Account and password are read only when
 * the button is clicked.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

// 登录按钮点击处理：清除焦点后交给 ViewModel。
internal class LoginSubmitHandler(
    private val focusManager: FocusManager,
    private val vm: LoginViewModel,
    private val onLoggedIn: () -> Unit,
    private val account: MutableState<String>,
    private val password: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        // onLoggedIn is handed to the view model rather than called here.
        vm.login(account.value, password.value, onLoggedIn)
    }
}
