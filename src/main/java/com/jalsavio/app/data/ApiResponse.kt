package com.jalsavio.app.data

// ========== 通用信封 ==========

/** 接口通用返回（status 为布尔） */
data class ApiResponse<T>(
    val status: Boolean = false,
    val message: String = "",
    val data: T? = null
)
