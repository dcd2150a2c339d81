/*
 * Describes one uploaded image as parsed by Gson, with every field nullable and snake_case keys
 * mapped through SerializedName.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class ImageItem(
    val key: String? = null,
    val name: String? = null,
    val pathname: String? = null,
    @SerializedName("origin_name") val originName: String? = null,
    val size: Any? = null,
    val mimetype: String? = null,
    val extension: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val links: ImageLinks? = null,
    @SerializedName("human_date") val humanDate: String? = null,
    val date: String? = null
) {
    /** 优先直链 links.url，回退到 pathname，都没有则为空串。 */
    val displayUrl: String get() = links?.url ?: pathname ?: ""
    /**
     * size is declared Any? so any JSON value type parses; the Double comes from passing it to
     * toKb on each read.
     */
    val sizeKb: Double get() = toKb(size)
}
