/*
 * Callback that closes the cache-all confirm dialog by clearing its shared visibility flag.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.MutableState

internal class DismissCacheConfirmAction(private val showCacheConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCacheConfirm.value = false
    }
}
