/*
 * Callback that shows each message it receives as a short Android toast.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import android.widget.Toast

internal class ShowToastAction(private val context: Context) : (String) -> Unit {
    override fun invoke(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
