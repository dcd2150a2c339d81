/*
 * Confirms batch deletion. It hides the confirm dialog first, then starts deleting the selection
 * on the view model, which reports its messages through toasts.
 */
package com.jalsavio.app.ui.gallery

import android.content.Context

import androidx.compose.runtime.MutableState

internal class ConfirmBatchDeleteAction(
    private val vm: GalleryViewModel,
    private val confirmBatchDelete: MutableState<Boolean>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        confirmBatchDelete.value = false
        vm.batchDelete(ShowToastMessage(context))
    }
}
