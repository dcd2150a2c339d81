/*
 * The server sends sizes in KB, as a number or as a numeric string; anything else reads as 0.
 */
package com.jalsavio.app.data

fun toKb(v: Any?): Double = when (v) {
    is Number -> v.toDouble()
    is String -> v.trim().toDoubleOrNull() ?: 0.0
    else -> 0.0
}

@JvmName("anyToKb")
fun Any?.toKb(): Double = toKb(this)
