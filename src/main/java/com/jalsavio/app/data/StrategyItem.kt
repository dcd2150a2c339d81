/*
 * One strategy entry: a numeric id paired with a display name.
 */
package com.jalsavio.app.data

data class StrategyItem(
    val id: Int = 0,
    val name: String = ""
)
