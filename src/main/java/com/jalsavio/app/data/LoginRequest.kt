/*
 * Body of POST auth/login: the account (email or username) and the password, plus the device
 * name that the other sign-in requests send too.
 */
package com.jalsavio.app.data

data class LoginRequest(val account: String, val password: String, val device: String = "android")
