/*
 * Closes the logout confirmation by clearing its flag, then starts logout, passing onLoggedOut
 * along.
 */
package com.jalsavio.app.ui.profile

import androidx.compose.runtime.MutableState

internal fun ConfirmLogoutAction(vm: ProfileViewModel, onLoggedOut: () -> Unit, confirmLogoutState: MutableState<Boolean>) {
    confirmLogoutState.value = false; vm.logout(onLoggedOut)
}
