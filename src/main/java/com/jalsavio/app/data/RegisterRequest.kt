/*
 * Registration payload sent as JSON, with snake_case keys for the confirmation and captcha fields
 * and device defaulting to "android".
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val username: String,
    val name: String,
    val email: String,
    val password: String,
    @SerializedName("password_confirmation") val passwordConfirmation: String,
    @SerializedName("captcha_id") val captchaId: String,
    @SerializedName("captcha_answer") val captchaAnswer: String,
    val device: String = "android",
)
