/*
 * Draws the reply at index as a chat bubble whose side, corner shape and fill depend on whether
 * its userId matches myId. The full-width Row pushes the bubble to the end for own replies and to
 * the start for others; the bubble caps its width and stacks rich content above the timestamp,
 * with null values shown as empty text.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.jalsavio.app.data.TicketReplyItem
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

/**
 * 单条工单回复项（气泡样式、时间）；自己的气泡靠右、主题色浅底。
 */
@Composable
fun LazyItemScope.TicketDetailItem(
    index: Int,
    items: List<TicketReplyItem>,
    myId: Int,
) {
    val item = items[index]
    // A myId of 0 never counts as a match, so even a reply with userId 0 is drawn as another
    // party's.
    val mine = myId != 0 && (item.userId == myId)
    // 靠近发送方一侧的下角收窄为 4dp
    val shape = RoundedCornerShape(
        topStart = 14.dp, topEnd = 14.dp,
        bottomEnd = if (mine) 4.dp else 14.dp,
        bottomStart = if (mine) 14.dp else 4.dp,
    )
    // Own replies get a 14% tint of the primary color; others use the plain surface color.
    val bg = if (mine) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surface
    val border = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Clip comes before background so the fill follows the rounded shape, and border uses the
        // same shape to trace that outline.
        Column(
            Modifier
                .widthIn(max = 280.dp)   // 气泡最大宽度 280dp
                .clip(shape).background(bg)
                .border(Dimens.border, border, shape)
                .padding(horizontal = Dimens.space3, vertical = Dimens.space2),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,  // 自己和工单方内容均左对齐
        ) {
            // 富文本内容
            TicketRichText(item.content ?: "")
            Spacer(Modifier.height(3.dp))
            // createdAt is displayed as given, without any formatting.
            Text(
                item.createdAt ?: "",
                style = AppType.micro,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
            )
        }
    }
}
