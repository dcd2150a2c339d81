package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

/** 分页数据：JSON 含 data/current_page/last_page/total/per_page。 */
data class PagedData<T>(
    @SerializedName("current_page") val currentPage: Int = 1,
    val data: List<T> = emptyList(),
    @SerializedName("last_page") val lastPage: Int = 1,
    val total: Int = 0,
    @SerializedName("per_page") val perPage: Int = 20,
)
