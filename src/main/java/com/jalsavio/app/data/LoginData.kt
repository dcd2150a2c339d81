/*
 * Login result: a token that defaults to empty and an optional user profile.
 */
package com.jalsavio.app.data

data class LoginData(val token: String = "", val user: UserProfile? = null)
