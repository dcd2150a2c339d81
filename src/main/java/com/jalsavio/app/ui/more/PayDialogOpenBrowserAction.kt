/*
 * Opens the payment content through openBrowser. Unlike PayDialogBrowserAction, it swallows
 * failures and sets no error state.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope

internal class PayDialogOpenBrowserAction(
    private val scope: ColumnScope,
    private val context: Context,
    private val content: String,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            openBrowser(context, content)
        }
    }
}
