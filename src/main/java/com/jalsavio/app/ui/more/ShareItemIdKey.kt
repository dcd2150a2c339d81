/*
 * Supplies each share's id as its stable LazyColumn item key.
 */
package com.jalsavio.app.ui.more

import com.jalsavio.app.data.ShareItem

internal data object ShareItemIdKey : (ShareItem) -> Any {
    override fun invoke(item: ShareItem): Any = item.id
}
