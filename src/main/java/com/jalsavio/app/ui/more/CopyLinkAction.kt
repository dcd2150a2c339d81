/*
 * Click handler that copies the share's URL, or empty text if it is null, to the clipboard with a
 * confirmation message.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import com.jalsavio.app.data.ShareItem
import com.jalsavio.app.ui.copyToClipboard

internal class CopyLinkAction(private val context: Context, private val share: ShareItem) : () -> Unit {
    override fun invoke() {
        copyToClipboard(context, share.url.orEmpty(), "分享链接已复制")
    }
}
