/*
 * Saves each nickname edit and clears the view model's error, so an old message goes away.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

internal class NicknameChangeHandler(
    private val vm: LoginViewModel,
    private val nickname: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        nickname.value = newValue; vm.clearError()
    }
}
