/*
 * Saves each login password edit and clears the view model's error so stale messages vanish.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

internal class PasswordChangeHandler(
    private val vm: LoginViewModel,
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        password.value = newValue; vm.clearError()
    }
}
