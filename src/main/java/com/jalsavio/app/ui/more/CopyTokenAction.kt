/*
 * Copies one token string to the clipboard through copyToClipboard, passing a short confirmation
 * message along with it.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import com.jalsavio.app.ui.copyToClipboard

internal class CopyTokenAction(
    private val context: Context,
    private val token: String,
) : () -> Unit {

    override fun invoke() {
        copyToClipboard(context, token, "Token 已复制")
    }
}
