/*
 * Saves each email edit and clears the view model's error, so an old message goes away.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

internal class EmailChangeHandler(
    private val vm: LoginViewModel,
    private val email: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        email.value = newValue; vm.clearError()
    }
}
