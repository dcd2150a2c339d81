/*
 * Click handler bound to a fixed v; each call writes v into the shared level state.
 */
package com.jalsavio.app.ui.more

import androidx.compose.runtime.MutableIntState

/**
 * 创建工单弹窗：选择 v 作为 level。
 */
internal class CreateTicketDialogSelectLevel(
    private val v: Int,
    private val level: MutableIntState,
) : () -> Unit {
    override fun invoke() { level.intValue = v }
}
