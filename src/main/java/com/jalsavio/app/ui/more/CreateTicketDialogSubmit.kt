/*
 * Reads the shared title, level and content states at submit time and forwards their current
 * values to onSubmit.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 创建工单弹窗的提交：以 (title, level, content) 回调 onSubmit；标题或内容为空白则不提交。
 */
internal class CreateTicketDialogSubmit(
    private val onSubmit: (title: String, level: Int, content: String) -> Unit,
    private val title: MutableState<String>,
    private val content: MutableState<String>,
    private val level: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // A whitespace-only title or content counts as blank and skips the callback.
        if (title.value.isBlank() || content.value.isBlank()) return
        onSubmit(title.value, level.intValue, content.value)
    }
}
