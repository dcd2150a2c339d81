/*
 * The header and footer rows of the ticket list, and the chat rows of a ticket's detail: the
 * original question (the first entry whose type is not "3") followed by the replies.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalsavio.app.data.TicketDetailData
import com.jalsavio.app.data.TicketReplyItem
import com.jalsavio.app.ui.theme.AppType

@Composable
internal fun ticketsHeader() {
    Text("我的工单", style = AppType.sectionTitle, color = MaterialTheme.colorScheme.onSurface)
}

// 给底部「提交工单」按钮留空间
@Composable
internal fun ticketsFooter() {
    Spacer(Modifier.height(72.dp))
}

internal fun LazyListScope.ticketDetailMessages(data: TicketDetailData, myId: Int) {
    val origin = listOfNotNull(data.entries.firstOrNull { it.type != "3" })
    items(origin.size, TicketDetailKeyAt(TicketReplyIdKey, origin), TicketDetailContentTypeAt(TicketDetailDefaultContentType, origin)) { i ->
        TicketDetailItem(i, origin, myId)
    }
    TicketRepliesContent(data, myId)(this)
}

/** 单条回复气泡：TicketDetailItem 的单项形态。 */
@Composable
internal fun LazyItemScope.ReplyItemContent(reply: TicketReplyItem, myId: Int) {
    TicketDetailItem(0, listOf(reply), myId)
}
