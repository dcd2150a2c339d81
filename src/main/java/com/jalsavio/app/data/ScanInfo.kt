/*
 * Scan settings: an enabled flag plus driver and model names.
 */
package com.jalsavio.app.data

data class ScanInfo(
    val enabled: Boolean = false,
    val driver: String = "",
    val model: String = "",
)
