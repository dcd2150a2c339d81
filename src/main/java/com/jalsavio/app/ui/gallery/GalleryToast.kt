/*
 * Shows the given message as a short Android toast, using the captured context.
 */
package com.jalsavio.app.ui.gallery

import android.content.Context
import android.widget.Toast

private class GalleryToast(
    private val context: Context,
) : (kotlin.String) -> kotlin.Unit {
    override fun invoke(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
