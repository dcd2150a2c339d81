/*
 * Shows any message as a short toast; handed to the view model as a feedback callback.
 */
package com.jalsavio.app.ui.gallery

import android.content.Context
import android.widget.Toast

internal class ShowToastMessage(private val context: Context) : (String) -> Unit {
    override fun invoke(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
