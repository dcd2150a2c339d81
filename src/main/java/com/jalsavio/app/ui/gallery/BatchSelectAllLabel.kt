/*
 * Renders the batch select-all toggle's text in the theme's primary colour.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.jalsavio.app.ui.theme.AppType

@Composable
internal fun RowScope.BatchSelectAllLabel(
    selectedCount: Int,
    total: Int,
) {
    // Zero selected out of zero total still shows the select-all text, because selectedCount must
    // be above zero.
    val label = if (selectedCount > 0 && selectedCount == total) "取消全选" else "全选"
    Text(label, style = AppType.bodyStrong, color = MaterialTheme.colorScheme.primary)
}
