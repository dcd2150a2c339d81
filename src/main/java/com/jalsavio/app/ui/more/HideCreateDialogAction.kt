/*
 * Closes the create-album dialog by clearing its shared flag, without submitting anything.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

internal class HideCreateDialogAction(private val showCreate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCreate.value = false
    }
}
