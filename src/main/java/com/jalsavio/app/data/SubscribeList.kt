/*
 * Wraps the subscribes array, defaulting to an empty list when constructed without one.
 */
package com.jalsavio.app.data

data class SubscribeList(
    val subscribes: List<SubscribeItem> = emptyList()
)
