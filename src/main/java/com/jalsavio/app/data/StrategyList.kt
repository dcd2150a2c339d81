/*
 * Wraps the strategies array, defaulting to an empty list when constructed without one.
 */
package com.jalsavio.app.data

data class StrategyList(
    val strategies: List<StrategyItem> = emptyList()
)
