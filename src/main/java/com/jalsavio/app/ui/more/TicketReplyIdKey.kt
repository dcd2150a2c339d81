/*
 * Returns each reply's id as its list key, keeping row identity when items move.
 */
package com.jalsavio.app.ui.more

import com.jalsavio.app.data.TicketReplyItem

/**
 * 单例：LazyColumn 用 item.id 作为 key。
 */
internal object TicketReplyIdKey : (TicketReplyItem) -> Any {
    override fun invoke(reply: TicketReplyItem): Any = reply.id
}
