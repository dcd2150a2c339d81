package com.jalsavio.app.data

/**
 * 更新记录
 */
data class VersionRelease(
    val versionName: String = "",
    val versionCode: Int = 0,
    val publishedAt: String = "",
    val changelog: String = "",
    val downloadUrl: String = ""
)
