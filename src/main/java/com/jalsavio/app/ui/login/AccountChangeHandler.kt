/*
 * Saves each account-field edit and clears the view model's error, so stale messages disappear.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

internal class AccountChangeHandler(
    private val vm: LoginViewModel,
    private val account: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        account.value = newValue; vm.clearError()
    }
}
