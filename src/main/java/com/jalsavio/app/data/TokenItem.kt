/*
 * One API token of the account as GET my/tokens lists it; the plain token is never listed again.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class TokenItem(
    val id: Int = 0,
    val name: String? = null,
    val abilities: List<String> = emptyList(),
    @SerializedName("last_used_at") val lastUsedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
