/*
 * Holds one uploaded file's metadata, read from JSON through Gson. Every field is nullable, so an
 * absent key leaves null.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class UploadData(
    val key: String? = null,
    val name: String? = null,
    val pathname: String? = null,
    @SerializedName("origin_name") val originName: String? = null,
    val size: Any? = null,
    val mimetype: String? = null,
    val extension: String? = null,
    val links: ImageLinks? = null
) {
    /** 最适合展示的链接：links.url 优先，其次 pathname */
    val displayUrl: String
        get() = links?.url ?: pathname ?: ""

    /**
     * Because size may hold any type, toKb decides how to read it.
     */
    val sizeKb: Double
        get() = size.toKb()
}
