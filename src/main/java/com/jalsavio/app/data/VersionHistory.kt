/*
 * Wraps the list of version releases, which is empty when none are given.
 */
package com.jalsavio.app.data

data class VersionHistory(
    val versions: List<VersionRelease> = emptyList()
)
