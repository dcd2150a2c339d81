/*
 * Answer of POST my/tokens: the new token's id and name and the plain token, shown only this once.
 */
package com.jalsavio.app.data

data class TokenCreated(val id: Int = 0, val name: String? = null, val token: String = "")
