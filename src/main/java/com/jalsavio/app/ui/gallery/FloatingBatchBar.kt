/*
 * Builds a private piece for the gallery screen: a floating bar for acting on a multi-selection.
 * FloatingBatchBar keeps no state of its own. The caller passes the total, the selected count and
 * an acting flag, and gets clicks back through the four callbacks. An empty selection or a true
 * acting flag disables copy, download and delete, so the caller should keep acting set while a
 * batch runs.
 */
package com.jalsavio.app.ui.gallery

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

@Composable
private fun FloatingBatchBar(
    total: Int,
    selectedCount: Int,
    acting: Boolean,
    onToggleAll: () -> Unit,
    onCopy: () -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip and the shape both use the card shape, so content, border and shadow share one
    // outline; the 10 dp shadow lifts the bar without a tonal tint.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.space3, vertical = Dimens.space2)
            .clip(AppShapes.card),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 10.dp,
        border = BorderStroke(Dimens.border, MaterialTheme.colorScheme.outline.copy(alpha = 0.7f)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.space3, vertical = Dimens.space1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onToggleAll) {
                // The label reads deselect only when every item is selected and total is above
                // zero, so 0 of 0 still shows select all; both states call the same onToggleAll.
                Text(if (selectedCount == total && total > 0) "取消全选" else "全选")
            }
            Text(
                text = "已选 $selectedCount / $total",
                style = AppType.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The weighted spacer takes all leftover width and pushes the actions to the row's
            // end.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onCopy, enabled = selectedCount > 0 && !acting) { Text("复制链接") }
            TextButton(onClick = onDownload, enabled = selectedCount > 0 && !acting) { Text("下载") }
            Spacer(Modifier.width(Dimens.space1))
            // With 3 selected, the label reads 删除(3); while acting it shows the processing text.
            Button(
                onClick = onDelete,
                enabled = selectedCount > 0 && !acting,
                shape = AppShapes.buttonSmall,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) { Text(if (acting) "处理中…" else "删除(${selectedCount})") }
        }
    }
}
