/*
 * Turns a content-type function that takes an image into an index-based one by looking the image
 * up in the captured list.
 */
package com.jalsavio.app.ui.gallery

import com.jalsavio.app.data.ImageItem

private class GalleryItemsContentType(
    private val contentType: (ImageItem) -> Any?,
    private val items: List<ImageItem>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
