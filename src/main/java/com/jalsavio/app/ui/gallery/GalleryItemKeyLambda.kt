/*
 * Grid key for an image: its key, else its pathname, else its hash code as a string.
 */
package com.jalsavio.app.ui.gallery

import com.jalsavio.app.data.ImageItem

internal object GalleryItemKeyLambda : (ImageItem) -> Any {
    override fun invoke(item: ImageItem) = item.key ?: item.pathname ?: item.hashCode().toString()
}
