/*
 * Resolves a list index to a key by applying the key function to the item at that index.
 */
package com.jalsavio.app.ui.upload

import com.jalsavio.app.data.StrategyItem

internal class ItemKeyLookup(
    private val key: (StrategyItem) -> Int,
    private val items: List<StrategyItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
