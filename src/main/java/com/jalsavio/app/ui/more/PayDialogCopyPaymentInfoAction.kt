/*
 * Copies the payment information text to the clipboard with a payment-info-copied confirmation
 * message.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import com.jalsavio.app.ui.copyToClipboard

internal class PayDialogCopyPaymentInfoAction(
    private val context: Context,
    private val content: String,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(context, content, "支付信息已复制")
    }
}
