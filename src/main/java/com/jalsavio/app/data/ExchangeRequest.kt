/*
 * Request body carrying a code and a device tag that defaults to android.
 */
package com.jalsavio.app.data

data class ExchangeRequest(val code: String, val device: String = "android")
