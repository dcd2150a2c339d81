/*
 * Callback that cancels single-image deletion by clearing the shared deleteTarget, deleting
 * nothing.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.MutableState

import com.jalsavio.app.data.ImageItem

internal class DismissDeleteTargetAction(private val deleteTarget: MutableState<ImageItem?>) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = null
    }
}
