/*
 * Reads and writes of the login fragments' hoisted MutableState fields, one named helper per field.
 */
package com.jalsavio.app.ui.login

import androidx.compose.runtime.MutableState

internal fun tabValue(s: MutableState<Int>): Int = s.value
internal fun accountValue(s: MutableState<String>): String = s.value
internal fun passwordValue(s: MutableState<String>): String = s.value
internal fun passwordVisibleValue(s: MutableState<Boolean>): Boolean = s.value
internal fun usernameValue(s: MutableState<String>): String = s.value
internal fun nicknameValue(s: MutableState<String>): String = s.value
internal fun emailValue(s: MutableState<String>): String = s.value
internal fun regPasswordValue(s: MutableState<String>): String = s.value
internal fun regConfirmValue(s: MutableState<String>): String = s.value
internal fun regPasswordVisibleValue(s: MutableState<Boolean>): Boolean = s.value
internal fun captchaAnswerValue(s: MutableState<String>): String = s.value
internal fun setCaptchaAnswer(s: MutableState<String>, v: String) { s.value = v }
