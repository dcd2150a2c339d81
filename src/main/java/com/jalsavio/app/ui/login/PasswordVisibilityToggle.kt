/*
 * Inverts the login password's visibility flag on every call, so two calls restore it.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

internal class PasswordVisibilityToggle(
    private val passwordVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        passwordVisible.value = !passwordVisible.value
    }
}
