/*
 * Labels a select-all toggle in the theme's primary color; for example, 0 of 0 items reads as
 * select-all and 5 of 5 reads as its reverse.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BatchActionBarSelectAllLabel(
    selectedCount: Int,
    total: Int,
) {
    // 非空列表且已全选时显示"取消全选"，否则显示"全选"
    Text(if (total > 0 && selectedCount == total) "取消全选" else "全选", color = MaterialTheme.colorScheme.primary)
}
