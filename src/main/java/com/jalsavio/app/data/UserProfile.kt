/*
 * Holds a user profile parsed from JSON, mapping snake_case keys onto Kotlin properties and
 * exposing size and capacity as Double values through derived getters.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a JSON key that is missing leaves zero, false or null.
 */
data class UserProfile(
    val id: Int = 0,
    val username: String? = null,
    val name: String? = null,
    val avatar: String? = null,
    val email: String? = null,
    val capacity: Any? = null,
    val size: Any? = null,
    val url: String? = null,
    @SerializedName("image_num") val imageNum: Int = 0,
    @SerializedName("album_num") val albumNum: Int = 0,
    @SerializedName("group_id") val groupId: Int = 0,
    @SerializedName("is_svip") val isSvip: Boolean = false,
    @SerializedName("group_name") val groupName: String? = null,
    @SerializedName("registered_ip") val registeredIp: String? = null
) {
    /**
     * Recomputed through toKb on every read, because size is untyped and may hold any JSON value.
     */
    val sizeKb: Double get() = size.toKb()
    /**
     * Same derivation, applied to capacity.
     */
    val capacityKb: Double get() = capacity.toKb()
}
