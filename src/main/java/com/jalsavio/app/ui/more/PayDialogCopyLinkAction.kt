/*
 * Copies the payment link to the clipboard and passes a link-copied confirmation message.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import com.jalsavio.app.ui.copyToClipboard

internal class PayDialogCopyLinkAction(
    private val context: Context,
    private val content: String,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(context, content, "支付链接已复制")
    }
}
