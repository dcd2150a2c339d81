/*
 * One violation record: the offending image, the reason, the handling status and the time.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class ViolationItem(
    val id: Int = 0,
    @SerializedName("image_key") val imageKey: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    val reason: String? = null,
    val status: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
