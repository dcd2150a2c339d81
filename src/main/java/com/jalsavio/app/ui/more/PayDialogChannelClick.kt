/*
 * Binds one payment channel to the pay callback as a zero-argument click handler.
 */
package com.jalsavio.app.ui.more

internal class PayDialogChannelClick(
    private val onPay: (String) -> Unit,
    private val ch: String,
) : () -> Unit {
    override fun invoke() {
        onPay(ch)
    }
}
