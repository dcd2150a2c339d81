/*
 * Inverts the registration password's visibility flag on each call, so two calls restore it.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

internal class RegPasswordVisibilityToggle(
    private val regPasswordVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        regPasswordVisible.value = !regPasswordVisible.value
    }
}
