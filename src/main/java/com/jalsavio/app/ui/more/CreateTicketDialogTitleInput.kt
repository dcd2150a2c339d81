/*
 * Stores each edited title text into the shared title state, replacing the previous value.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableState

/**
 * 创建工单弹窗的标题输入：把输入值写入 title。
 */
internal class CreateTicketDialogTitleInput(private val title: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { title.value = value }
}
