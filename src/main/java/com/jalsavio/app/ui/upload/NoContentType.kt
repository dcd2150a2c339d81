/*
 * Returns null for any input, so no item gets a content type.
 */
package com.jalsavio.app.ui.upload

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
