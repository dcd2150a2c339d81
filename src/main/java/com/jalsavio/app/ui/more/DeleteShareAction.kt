/*
 * Click handler that asks the view model to delete one share by id, handing it a toast callback
 * for messages.
 */
package com.jalsavio.app.ui.more

import android.content.Context
import com.jalsavio.app.data.ShareItem

internal class DeleteShareAction(
    private val model: SharesViewModel,
    private val share: ShareItem,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        model.delete(share.id, ShowToastAction(context))
    }
}
