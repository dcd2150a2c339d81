/*
 * Holds upload limits from the server. Its getters replace an empty suffix list or an out-of-range
 * concurrency with local defaults.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class UploadPolicy(
    val suffixes: List<String> = emptyList(),
    @SerializedName("maxSizeKb") val maxSizeKb: Int = 0,
    val concurrent: Int = 6
) {
    /**
     * An empty list falls back to DEFAULT_SUFFIXES.
     */
    val effectiveSuffixes: List<String>
        get() = if (suffixes.isEmpty()) DEFAULT_SUFFIXES else suffixes

    /**
     * For example, 0 becomes 1 and 10 becomes 6.
     */
    val effectiveConcurrent: Int
        get() = concurrent.coerceIn(1, 6)

    companion object {
        val DEFAULT_SUFFIXES = listOf(
            "jpg", "jpeg", "jpe", "jfif", "png", "apng", "gif", "webp",
            "bmp", "dib", "tif", "tiff", "ico", "cur", "psd"
        )
    }
}
