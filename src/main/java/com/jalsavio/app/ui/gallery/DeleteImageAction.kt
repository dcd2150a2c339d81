/*
 * Confirms deletion of one image. It asks the view model to delete the image by key, with toast
 * feedback, and then clears the shared deleteTarget to close the dialog.
 */
package com.jalsavio.app.ui.gallery

import android.content.Context

import androidx.compose.runtime.MutableState

import com.jalsavio.app.data.ImageItem

internal class DeleteImageAction(
    private val item: ImageItem,
    private val vm: GalleryViewModel,
    private val context: Context,
    private val deleteTarget: MutableState<ImageItem?>,
) : () -> Unit {
    override fun invoke() {
        // 没有 key 的图片无法删除，只关闭弹窗
        item.key?.let { key -> vm.delete(key, ShowToastMessage(context)) }
        deleteTarget.value = null
    }
}
