/*
 * Server registration settings read through Gson, with annotations mapping snake_case JSON keys
 * onto these fields.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class RegisterOptions(
    val enabled: Boolean = false,
    @SerializedName("need_verify") val needVerify: Boolean = false,
    @SerializedName("password_min") val passwordMin: Int = 8,
    @SerializedName("email_whitelist") val emailWhitelist: Boolean = false,
    @SerializedName("email_domains") val emailDomains: List<String> = emptyList(),
)
