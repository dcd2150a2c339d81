/*
 * Turns a key function that takes an image into the index-based key callback a lazy grid uses.
 */
package com.jalsavio.app.ui.gallery

import com.jalsavio.app.data.ImageItem

private class GalleryItemsKey(
    private val key: (ImageItem) -> Any,
    private val items: List<ImageItem>,
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
