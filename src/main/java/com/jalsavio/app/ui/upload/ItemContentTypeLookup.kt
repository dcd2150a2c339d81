/*
 * Resolves an index to that item's content type, and the Nothing? return type means the result is
 * always null.
 */
package com.jalsavio.app.ui.upload

import com.jalsavio.app.data.StrategyItem

internal class ItemContentTypeLookup(
    private val contentType: (StrategyItem) -> Nothing?,
    private val items: List<StrategyItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
