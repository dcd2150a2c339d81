/*
 * Cancels the logout confirmation by clearing its flag without logging out.
 */
package com.jalsavio.app.ui.profile

import androidx.compose.runtime.MutableState

internal fun DismissLogoutAction(confirmLogoutState: MutableState<Boolean>) { confirmLogoutState.value = false }
