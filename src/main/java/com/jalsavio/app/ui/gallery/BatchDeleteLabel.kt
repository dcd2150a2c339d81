/*
 * Renders the batch delete button's content inside a Row: a small delete icon, a narrow gap, then
 * a text that switches to an in-progress message while acting is true.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jalsavio.app.ui.theme.Dimens

@Composable
internal fun RowScope.BatchDeleteLabel(
    acting: Boolean,
    selectedCount: Int,
) {
    Icon(Icons.Default.Delete, null, Modifier.size(Dimens.iconXs))
    Spacer(Modifier.width(Dimens.space1))
    // When idle, the selected count appears in parentheses; for example, 3 selected gives (3).
    Text(if (acting) "删除中…" else "删除($selectedCount)")
}
