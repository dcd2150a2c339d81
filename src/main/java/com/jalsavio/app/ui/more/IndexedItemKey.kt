/*
 * Adapts a per-item key function to the index-based form by looking up items[index]; an index
 * outside the list throws.
 */
package com.jalsavio.app.ui.more

import com.jalsavio.app.data.TicketItem

// indexed 形态的 LazyColumn key 桥接：按下标取 item 再求 key
class IndexedItemKey(
    private val key: (TicketItem) -> Any?,
    private val items: List<TicketItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
