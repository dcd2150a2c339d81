/*
 * Gives every LazyColumn item a null contentType, so all items share one type.
 */
package com.jalsavio.app.ui.more

// LazyColumn items 的默认 contentType：恒为 null
object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
