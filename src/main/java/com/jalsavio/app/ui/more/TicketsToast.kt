/*
 * Builds a callback that shows each given message as a short toast.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import android.widget.Toast

internal fun ticketsToast(context: Context): (String) -> Unit = { msg ->
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
