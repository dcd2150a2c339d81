/*
 * Renders one ticket card body as a composable that takes a ColumnScope. It draws a header row
 * with the title and a status chip, then the issue number and creation time in small muted text.
 * The receiver scope is not used, because everything is laid out inside its own padded Column.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jalsavio.app.data.TicketItem
import com.jalsavio.app.ui.formatTime
import com.jalsavio.app.ui.theme.AppShapes

// 工单卡片内容：标题与状态标签、工单号、创建时间
internal class TicketCardContent(
    private val ticket: TicketItem
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(receiver: ColumnScope) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the remaining row width through weight(1f) and is cut to one
                // line with an ellipsis, so the status chip keeps its room. A null title falls
                // back to a default label.
                Text(
                    ticket.title ?: "工单",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // isClosed picks both the label and a single color: closed tickets use the muted
                // onSurfaceVariant, and open ones use the primary color.
                val (label, color) = if (ticket.isClosed) {
                    Pair("已关闭", MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    Pair("进行中", MaterialTheme.colorScheme.primary)
                }
                // The chip background is the same color at 12% alpha, so the chip text and its
                // fill always match the chosen status.
                Surface(shape = AppShapes.chip, color = color.copy(alpha = 0.12f)) {
                    Text(
                        label,
                        color = color,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // A missing issue number shows as a dash.
            Text(
                "工单号：${ticket.issueNo ?: "-"}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                "创建时间：${ticket.createdAt.formatTime()}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
