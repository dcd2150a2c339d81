/*
 * Callback that hides the cache-errors display by setting its shared visibility flag to false.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.MutableState

internal class CloseCacheErrorsAction(private val showCacheErrors: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCacheErrors.value = false
    }
}
