/*
 * Stores each edited body text into the shared content state, replacing the previous value.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

/**
 * 创建工单弹窗的正文输入：把输入值写入 content。
 */
internal class CreateTicketDialogContentInput(private val content: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { content.value = value }
}
