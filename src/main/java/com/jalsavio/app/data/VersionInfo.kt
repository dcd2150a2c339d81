package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

/**
 * 更新信息模型
 */
data class VersionInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String = "",
    @SerializedName("download_urls") val downloadUrls: List<String> = emptyList(),
    val changelog: String = "",
    val forceUpdate: Boolean = false,
    @SerializedName("minSupportedVersionCode") val minSupportedVersionCode: Int = 0,
    val publishedAt: String = ""
)
