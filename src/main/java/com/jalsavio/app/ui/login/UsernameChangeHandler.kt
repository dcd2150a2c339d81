/*
 * Saves each username edit and clears the view model's error, so an old message goes away.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

internal class UsernameChangeHandler(
    private val vm: LoginViewModel,
    private val username: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        username.value = newValue; vm.clearError()
    }
}
