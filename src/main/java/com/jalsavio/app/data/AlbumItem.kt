package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

/** 相册 */
data class AlbumItem(
    val id: Int = 0,
    val name: String? = null,
    val intro: String? = null,
    @SerializedName("image_num") val imageNum: Int = 0,
    val cover: String? = null,
    val permission: Int = 0,
    @SerializedName("created_at") val createdAt: String? = null
)
