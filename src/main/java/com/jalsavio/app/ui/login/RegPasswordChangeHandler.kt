/*
 * Saves each registration password edit and clears the view model's error, so stale messages
 * disappear.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

internal class RegPasswordChangeHandler(
    private val vm: LoginViewModel,
    private val regPassword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        regPassword.value = newValue; vm.clearError()
    }
}
