/*
 * Opens the payment content through openBrowser. On any failure, it stores a message in
 * browserError asking the user to copy the link and open it manually.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

internal class PayDialogBrowserAction(
    private val scope: RowScope,
    private val context: Context,
    private val content: String,
    private val browserError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            openBrowser(context, content)
        }.onFailure {
            browserError.value = "未找到可用浏览器，请复制链接后手动打开"
        }
    }
}
