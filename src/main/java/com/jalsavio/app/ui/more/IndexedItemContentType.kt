/*
 * Adapts a per-item contentType function to the index-based form; the index must lie within items,
 * or the list lookup throws.
 */
package com.jalsavio.app.ui.more

import com.jalsavio.app.data.TicketItem

// indexed 形态的 LazyColumn contentType 桥接：按下标取 item 再求 contentType
class IndexedItemContentType(
    private val contentType: (TicketItem) -> Any?,
    private val items: List<TicketItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
