/*
 * Groups one image's optional links: the direct URL, HTML, BBCode and Markdown snippets, a
 * thumbnail URL and a delete URL.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class ImageLinks(
    val url: String? = null,
    val html: String? = null,
    val bbcode: String? = null,
    val markdown: String? = null,
    @SerializedName("markdown_with_link") val markdownWithLink: String? = null,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerializedName("delete_url") val deleteUrl: String? = null
)
