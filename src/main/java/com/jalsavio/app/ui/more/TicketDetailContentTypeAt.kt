/*
 * Adapts a per-reply content-type function to index form via items[i], passing null results
 * through unchanged.
 */
package com.jalsavio.app.ui.more

import com.jalsavio.app.data.TicketReplyItem

/**
 * 按索引取内容类型：对第 i 个回复调用 contentType(item)。
 */
class TicketDetailContentTypeAt(
    private val contentType: (TicketReplyItem) -> Any?,
    private val items: List<TicketReplyItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
