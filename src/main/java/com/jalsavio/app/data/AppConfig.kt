package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

// ========== 应用配置 ==========

data class AppConfig(
    val site: SiteInfo? = null,
    val features: Map<String, Boolean>? = null,
    val scan: ScanInfo? = null,
    val payment: List<String> = emptyList(),
    @SerializedName("payChannels") val payChannels: List<String> = emptyList(),
    val plans: List<PlanItem> = emptyList(),
    val upload: UploadPolicy? = null
)
