/*
 * Renders one priority label that compares the shared level with its own v; reading level here
 * makes it redraw when the selection changes.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * 行内优先级标签；选中时加 ✓ 前缀并使用主题主色。
 */
@Composable
internal fun RowScope.CreateTicketDialogLevelLabel(
    v: Int,
    label: String,
    level: MutableIntState,
) {
    val selected = level.intValue == v
    // Only the selected label gets the check-mark prefix; the others show label unchanged.
    val text = if (selected) "✓ $label" else label
    Text(
        text,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
