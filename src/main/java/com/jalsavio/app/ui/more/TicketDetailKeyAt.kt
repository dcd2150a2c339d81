/*
 * Adapts a per-reply key function to index form by looking up items[i] first.
 */
package com.jalsavio.app.ui.more

import com.jalsavio.app.data.TicketReplyItem

/**
 * 按索引取 key：对第 i 个回复调用 key(item)。
 */
class TicketDetailKeyAt(
    private val key: (TicketReplyItem) -> Any,
    private val items: List<TicketReplyItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
