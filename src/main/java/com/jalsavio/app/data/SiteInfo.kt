/*
 * Holds site header text, with a preset display name when none is supplied.
 */
package com.jalsavio.app.data

data class SiteInfo(
    val name: String = "JALSAVIO 图床",
    val subtitle: String = "",
    val notice: String = ""
)
