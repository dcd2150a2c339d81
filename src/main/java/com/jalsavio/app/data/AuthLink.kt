/*
 * Backed by Compose state, so composables reading pendingCode update when a code is offered or
 * consumed.
 */
package com.jalsavio.app.data

import androidx.compose.runtime.mutableStateOf

/**
 * 一次性登录码中转：[offer] 暂存非空的 code，[consume] 取出后即清空。
 * 仅在进程存活期间内存保留。
 */
object AuthLink {
    private val _pendingCode = mutableStateOf<String?>(null)
    val pendingCode: String? get() = _pendingCode.value

    fun offer(code: String?) { if (!code.isNullOrBlank()) _pendingCode.value = code }
    fun consume(): String? { val v = _pendingCode.value; _pendingCode.value = null; return v }
    fun clear() { _pendingCode.value = null }
}
