/*
 * Content-type lambda that returns null for every item, so all items share one type.
 */
package com.jalsavio.app.ui.gallery

private object GalleryItemsNullContentType : (Any) -> Nothing? {
    override fun invoke(p1: Any) = null
}
