/*
 * Renders a lazy list with one row per reply in the ticket data, handing each row the reply and
 * myId; the class is invoked as the list's content lambda.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.jalsavio.app.data.TicketDetailData
import com.jalsavio.app.data.TicketReplyItem

internal class TicketRepliesContent(
    val data: TicketDetailData,
    val myId: Int
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // One row per reply, keyed by the reply itself; content type stays at the default.
        lazyListScope.items(items = data.replies, key = { reply: TicketReplyItem -> reply.id }) { reply ->
            ReplyItemContent(reply, myId)
        }
    }
}
