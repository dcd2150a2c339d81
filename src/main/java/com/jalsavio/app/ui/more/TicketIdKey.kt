/*
 * Maps a ticket to its id for use as its LazyColumn item key.
 */
package com.jalsavio.app.ui.more

import com.jalsavio.app.data.TicketItem

// LazyColumn item 的稳定 key：用工单 id
private object TicketIdKey : (TicketItem) -> Any? {
    override fun invoke(item: TicketItem): Any? = item.id
}
