/*
 * Shows a platform confirmation dialog naming how many albums are selected when invoked. It calls
 * onDelete only if the user confirms.
 */
package com.jalsavio.app.ui.more

import android.app.AlertDialog
import android.content.Context

internal class BatchActionBarDeleteDialog(
    private val context: Context,
    private val selectedCount: Int,
    private val onDelete: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(context)
            .setTitle("批量删除")
            .setMessage("确定删除选中的 $selectedCount 个相册？相册内的图片不会被删除。")
            .setPositiveButton("删除") { _, _ -> onDelete() }
            .setNegativeButton("取消", null)
            .show()
    }
}
