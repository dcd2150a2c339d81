/*
 * Bundles images with paging counters; the defaults describe one empty, fully loaded page.
 */
package com.jalsavio.app.ui.gallery

import com.jalsavio.app.data.ImageItem

internal data class GallerySnapshot(
    val images: List<ImageItem> = emptyList(),
    val page: Int = 1,
    val lastPage: Int = 1,
    val total: Int = 0,
)
