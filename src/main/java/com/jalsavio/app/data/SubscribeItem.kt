/*
 * Gson model of one subscription, mapping snake_case keys such as is_membership onto camelCase
 * properties.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class SubscribeItem(
    val id: Int = 0,
    val name: String? = null,
    @SerializedName("is_membership") val isMembership: Boolean = false,
    val capacity: Long = 0,
    val permanent: Boolean = false,
    @SerializedName("expired_at") val expiredAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
