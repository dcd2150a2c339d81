/*
 * Gson model of one share record; @SerializedName maps the snake_case JSON keys onto camelCase
 * properties.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class ShareItem(
    val id: Int = 0,
    val type: Int = 0,
    val key: String? = null,
    val content: String? = null,
    @SerializedName("view_num") val viewNum: Int = 0,
    @SerializedName("expired_at") val expiredAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val url: String? = null
)
