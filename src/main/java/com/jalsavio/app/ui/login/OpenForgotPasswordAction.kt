/*
 * Opens the site root (where a forgotten password is reset) with an ACTION_VIEW intent. Any exception from startActivity
 * is caught and dropped, so the tap does nothing when no app can open the link.
 */
package com.jalsavio.app.ui.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope

internal class OpenForgotPasswordAction(
    val rowScope: RowScope,
    val context: Context,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(siteRoot())))
        }
    }
}
