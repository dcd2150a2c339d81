/*
 * Opens the payment content as a URI through an ACTION_VIEW intent, with failures silently
 * ignored.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

internal class PayDialogOpenLinkAction(
    private val scope: ColumnScope,
    private val context: Context,
    private val content: String,
) : () -> Unit {
    override fun invoke() {
        // Any exception, such as no app being able to handle the URI, is swallowed with no user
        // feedback.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(content)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
