/*
 * Fills a lazy list with one row per album, then an optional load-more button and a final item.
 * Rows feed manage-mode selection, and deletion waits for a confirmation dialog before reporting
 * its result as a short toast.
 */
package com.jalsavio.app.ui.more

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import com.jalsavio.app.ui.LoadMoreLabel

internal class AlbumsLazyContent(private val vm: AlbumsViewModel, private val context: Context) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // Rows are keyed by album id, so each row's state stays with its album when items shift
        // after a delete or load.
        lazyColumn.items(vm.items, key = { it.id }) { item ->
            AlbumRow(
                item = item,
                manageMode = vm.manageMode,
                selected = vm.selectedIds.contains(item.id),
                onToggleSelect = { vm.toggleSelect(item.id) },
                onDelete = {
                    AlertDialog.Builder(context)
                        .setTitle("删除相册")
                        .setMessage("确定删除「${item.name}」？相册内的图片不会被删除。")
                        .setPositiveButton("删除") { _, _ -> vm.delete(item.id) { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() } }
                        .setNegativeButton("取消", null)
                        .show()
                }
            )
        }
        // Load-more shows only while the current page is below the last page: page 2 of 3 shows
        // it, page 3 of 3 does not.
        if (vm.page < vm.lastPage) {
            lazyColumn.item {
                TextButton(onClick = { vm.loadMore() }, modifier = Modifier.fillMaxWidth(), content = LoadMoreLabel)
            }
        }
        lazyColumn.item(content = AlbumsListSlots.bottomSpacer)
    }
}
