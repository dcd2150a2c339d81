/*
 * Bound to one URL, invoking it passes the URL and a fixed Chinese message to the copy callback.
 */
package com.jalsavio.app.ui.upload

internal class CopyUrlAction(
    private val onCopy: (String, String) -> Unit,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        onCopy(url, "链接已复制")
    }
}
