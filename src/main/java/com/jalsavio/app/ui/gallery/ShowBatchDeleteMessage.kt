/*
 * Shows batch-delete result messages as short toasts, exactly as ShowToastMessage does.
 */
package com.jalsavio.app.ui.gallery

import android.content.Context
import android.widget.Toast

internal class ShowBatchDeleteMessage(private val context: Context) : (String) -> Unit {
    override fun invoke(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
