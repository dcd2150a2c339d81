/*
 * Opens the app authorization web page with an ACTION_VIEW intent. If startActivity throws, for
 * example when nothing can handle the link, runCatching catches it and a short toast says no
 * browser is available.
 */
package com.jalsavio.app.ui.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope

internal class OpenAuthPageAction(
    val columnScope: ColumnScope,
    val context: Context,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appAuthUrl())))
        }.onFailure {
            Toast.makeText(context, "没有可用的浏览器", Toast.LENGTH_SHORT).show()
        }
    }
}
