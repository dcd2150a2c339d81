/*
 * Maps a strategy item to its integer id, for use as a list key.
 */
package com.jalsavio.app.ui.upload

import com.jalsavio.app.data.StrategyItem

internal object StrategyIdKey : (StrategyItem) -> Int {
    override fun invoke(item: StrategyItem): Int = item.id
}
