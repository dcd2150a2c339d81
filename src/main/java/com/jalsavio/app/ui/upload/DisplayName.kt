/*
 * Gives a picked file's name for the upload queue: the provider's display name, or the URI's last
 * path segment when the provider has none.
 */
package com.jalsavio.app.ui.upload

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

fun displayName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: uri.toString()
