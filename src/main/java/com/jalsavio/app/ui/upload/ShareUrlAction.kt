/*
 * Bound to one URL, invoking it hands that URL to the share callback.
 */
package com.jalsavio.app.ui.upload

internal class ShareUrlAction(
    private val onShare: (String) -> Unit,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        onShare(url)
    }
}
