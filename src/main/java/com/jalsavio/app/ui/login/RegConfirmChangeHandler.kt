/*
 * Saves each confirm-password edit and clears the view model's error, so stale messages disappear.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

internal class RegConfirmChangeHandler(
    private val vm: LoginViewModel,
    private val regConfirm: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        regConfirm.value = newValue; vm.clearError()
    }
}
