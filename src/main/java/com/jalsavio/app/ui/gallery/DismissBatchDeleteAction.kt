/*
 * Callback that cancels batch deletion by clearing the confirm-dialog flag, deleting nothing.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.runtime.MutableState

internal class DismissBatchDeleteAction(private val confirmBatchDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmBatchDelete.value = false
    }
}
