/*
 * Shows each message it receives as a short toast in the given context.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import android.widget.Toast

internal class ToastMessageHandler(private val context: Context) : (String) -> Unit {
    override fun invoke(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
